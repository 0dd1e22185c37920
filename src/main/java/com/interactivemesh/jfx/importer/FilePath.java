package com.interactivemesh.jfx.importer;

import java.net.URL;

/**
 * A pair of the file-path exactly as used in the importing file and the according absolute path.
 */
public final class FilePath
{
    private final String importedPath;

    private final URL absolutePath;

    /**
     * Immutable pair. Neither value is checked, so either may be null.
     */
    public FilePath( String importedPath, URL absolutePath )
    {
        this.importedPath = importedPath;
        this.absolutePath = absolutePath;
    }

    public String getImportedPath()
    {
        return importedPath;
    }

    public URL getAbsolutePath()
    {
        return absolutePath;
    }


}
