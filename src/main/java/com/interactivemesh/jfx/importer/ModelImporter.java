package com.interactivemesh.jfx.importer;

import java.net.URL;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

/**
 * An Importer that also reports about materials and their textures.
 *
 * @see Importer
 */
public interface ModelImporter extends Importer
{
    /**
     * Set the base path for reading images.
     * 
     * @param resourceBasePath as a file-path
     */
    void setResourceBasePath(String resourceBasePath);

    /**
     * The base path and the base URL are two ways of giving the location that image paths are read
     * from.
     */
    String getResourceBasePath();

    /**
     * Set the base URL for reading images.
     * 
     * @param resourceBaseUrl an URL
     */
    void setResourceBaseUrl(URL resourceBaseUrl);

    /**
     * Returns the value set by setResourceBaseUrl.
     */
    URL getResourceBaseUrl(); 

    /**
     * All used materials with the according name from file.
     * 
     * @return map with name and material
     */
    Map<String,PhongMaterial> getNamedMaterials();

    /**
     * All used images.
     * 
     * @return map with Image and a pair of the path exactly as used in the importing file and the according absolute path
     */
    Map<Image,FilePath> getImageFilePaths();


}
