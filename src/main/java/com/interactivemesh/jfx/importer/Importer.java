package com.interactivemesh.jfx.importer;

import java.io.File;
import java.net.URL;

/**
 * The three read overloads differ only in how the model file's location is given. The crease angle
 * is in degrees.
 */
public interface Importer
{
    /**
     * Set the maximum angle allowed between the normals of joined smooth particles.
     * 
     * @param creaseAngle in degree
     */
    void setCreaseAngle(double creaseAngle);

    /**
     * 
     * @return angle is in degree
     */
    double getCreaseAngle();

    /**
     * Reads the 3d-model file
     * @param filePath location as a local path
     */
    void read( String filePath );

    /**
     * Reads the 3d-model file
     * @param location as an URL
     */
    void read( URL location );

    /**
     * Reads the 3d-model file
     * @param file as a file-type
     */
    void read(File file);

    /**
     * Returns the imported result.
     */
    Object getImport();

    void onFileImported();

    void clear();

    void close();

}
