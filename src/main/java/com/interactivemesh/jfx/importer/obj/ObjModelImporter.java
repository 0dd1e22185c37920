package com.interactivemesh.jfx.importer.obj;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ModelImporter;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;

/**
 * OBJ model importer that exposes the ModelImporter interface and leaves parsing, state and
 * resources to ObjModelImporterImpl.
 */
public class ObjModelImporter implements ModelImporter {

    private final ObjModelImporterImpl importerImpl;

    public ObjModelImporter() {
        // The implementation is handed this importer during construction. Each importer therefore
        // owns exactly one implementation, and every public method here only forwards to it.
        this.importerImpl = new ObjModelImporterImpl(this);
    }

    /**
     * Returns the base path used to resolve relative resource filenames.
     * 
     * @return the base path to resolve relative filenames
     */
    @Override
    public String getResourceBasePath() {
        return importerImpl.getResourcePath();
    }
    
    /**
     * Returns the base URL used to resolve relative resource filenames.
     * 
     * @return the base URL to resolve relative filenames
     */
    @Override
    public URL getResourceBaseUrl() {
        return importerImpl.getResourceUrl();
    }
    
    /**
     * Sets the base path used to resolve relative resource filenames.
     * 
     * @param basePath the base path to resolve relative filenames
     */
    @Override
    public void setResourceBasePath(String basePath) {
        importerImpl.setResourcePath(basePath);
    }
    
    /**
     * Sets the base URL used to resolve relative resource filenames.
     * 
     * @param baseUrl the base URL to resolve relative filenames
     */
    @Override
    public void setResourceBaseUrl(URL baseUrl) {
        importerImpl.setResourceUrl(baseUrl);
    }
    
    /**
     * Returns the crease angle, used globally in the import, when to smooth and when to split edges.
     * @return the crease angle
     */
    @Override
    public double getCreaseAngle() {
        return importerImpl.getCreaseAngle();
    }

    /**
     * Sets the crease angle, used globally in the import, when to smooth and when to split edges.
     * @param creaseAngle the crease angle
     */    
    @Override
    public void setCreaseAngle(double creaseAngle) {
        // One crease angle applies to the whole import, not to a single mesh.
        importerImpl.setCreaseAngle(creaseAngle);
    }
    
    /**
     * Returns a copy of the import options.
     * 
     * @return an EnumSet with import options, or null if there are none
     */
    public EnumSet<ObjImportOption> getOptions() {
        // An empty option set is reported as null rather than as an empty set. Otherwise
        // EnumSet.clone returns a separate set, so callers cannot change the importer's options
        // through the returned value.
        return importerImpl.getOptions().isEmpty() ? null : importerImpl.getOptions().clone();
    }
    
    /**
     * Sets the import options.
     * 
     * @param options The options to set
     */
    public void setOptions(ObjImportOption... options) {
        // Varargs and EnumSet overloads both forward unchanged, so they accept the same options in
        // two forms.
        importerImpl.setOptions(options);
    }
    
    /**
     * Sets the import options.
     * 
     * @param options The options to set
     */
    public void setOptions(EnumSet<ObjImportOption> options) {
        importerImpl.setOptions(options);
    }

    /**
     * Reads data from a file, File overload.
     * @param objFile OBJ file.
     */
    @Override
    public void read(File objFile) {
        importerImpl.read(objFile);
    }

    /**
     * Reads data from a file, file path overload
     * @param objFilePath File path.
     */
    @Override
    public void read(String objFilePath) {
        importerImpl.read(objFilePath);
    }

    /**
     * Reads data from a URL.
     * @param objUrl URL for ".obj" file.
     */
    @Override
    public void read(URL objUrl) {
        importerImpl.read(objUrl);
    }

    /**
     * Does nothing.
     */
    @Override
    public void onFileImported() {
    }

    /**
     * Returns an array of mesh views.
     * @return an array of mesh views.
     */
    @Override
    public MeshView[] getImport() {
        return importerImpl.getImport();
    }

    /**
     * 
     * @return map of mesh views and their names
     */
    public Map<String, MeshView> getNamedMeshViews() {
        return importerImpl.getNamedMeshViews();
    }
    
    /**
     * Returns a map of materials and their names.
     * @return map of materials and their names.
     */
    @Override
    public Map<String, PhongMaterial> getNamedMaterials() {
        return importerImpl.getNamedMaterials();
    }

    /**
     *
     * @return map of images and their file paths
     */
    @Override
    public Map<Image, FilePath> getImageFilePaths() {
        // Forwards to getImagePaths. Each image is keyed to the file path it was loaded from.
        return importerImpl.getImagePaths();
    }
    
    /**
     * Clears out resources.
     */
    @Override
    public void clear() {
        importerImpl.clear();
    }

    /**
     * Closes the importer.
     */
    @Override
    public void close() {
        importerImpl.close();
    }

}
