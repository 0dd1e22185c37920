package com.interactivemesh.jfx.importer.obj;

/**
 * Import options for {@link ObjModelImporter}
 */
public enum ObjImportOption {
    /**
     * No option
     */
    NONE,

    /**
     * Generate normals for the imported mesh
     */
    GENERATE_NORMALS,

    /**
     * Reverse the orientation of the geometry
     */
    REVERSE_GEOMETRY,

    /**
     * Map images as WritableImage instances
     */
    MAP_WRITABLEIMAGE,
}
