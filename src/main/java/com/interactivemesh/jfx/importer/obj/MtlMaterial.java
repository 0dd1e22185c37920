/*
 * Reads MTL material files into per-name definitions and turns them, on request, into JavaFX
 * PhongMaterials. readMaterialFile parses line by line, starting a definition at each newmtl and
 * filling in colors, shininess and images, which are loaded while reading. getMaterial then builds
 * and caches a PhongMaterial for a name, and every loaded image is recorded with its written and
 * resolved path. The owning importer supplies the line helpers and URL resolution.
 */
package com.interactivemesh.jfx.importer.obj;

import com.interactivemesh.jfx.image.ImageFactory;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

final class MtlMaterial
{
    /**
     * Supplies word splitting, trimming and URL resolution; close sets it to null, so no reading
     * may follow close.
     */
    private ObjModelImporterImpl oSh3DImporter = null;
    private final HashMap<String,OMaterial> rOMaterials;
    private final HashMap<String,PhongMaterial> materials;

    /**
     * Keyed by object identity, so every Image instance gets its own entry, even two loaded from
     * the same path.
     */
    private final IdentityHashMap<Image, FilePath> imagePaths; // for all images

    /**
     * When set, ordinary image formats are tried through the image factory first.
     */
    private boolean asWritableImage = false;
    private final ImageFactory imgFactory;

    MtlMaterial( ObjModelImporterImpl oSh3DImporterArg ) throws ImportException
    {
        oSh3DImporter = oSh3DImporterArg;

        rOMaterials = new HashMap<>();
        materials = new HashMap<>();

        imagePaths = new IdentityHashMap<>();

        imgFactory = new ImageFactory();
    }

    /**
     * Keeps the importer and the image factory, so another file can be read afterwards; close is
     * what releases them.
     */
    void clear()
    {
        rOMaterials.clear();
        materials.clear();

        imagePaths.clear();
    }

    void close()
    {
        imgFactory.close();
        oSh3DImporter = null; // allow GC
    }

    void setOptions( EnumSet<ObjImportOption> options )
    {
        asWritableImage = options.contains( ObjImportOption.MAP_WRITABLEIMAGE );
    }

    HashMap<String, PhongMaterial> getAllUsedMaterials()
    {
        return materials;
    }

    IdentityHashMap<Image, FilePath> getImagePaths()
    {
        return imagePaths;
    }

    /**
     * Returns an PhongMaterial - or null if no mtl-file material was read and the name is empty
     */
    PhongMaterial getMaterial( String materialName, boolean hasNormal, boolean useCached ) throws ImportException
    {
        // Null comes back only when no definition was read and the name is missing; any name
        // without a definition throws below, unless a cached material is returned first.
        if ( rOMaterials.isEmpty() && (null == materialName || materialName.length() < 1) )
            return null;

        PhongMaterial material;

        // With useCached a cached material is returned. Otherwise every call builds a new PhongMaterial
        // and replaces the cache entry under that name.
        if ( useCached )
        {
            material = materials.get( materialName );
            if ( null != material )
                return material;
        }

        final OMaterial rOMtlMaterial = rOMaterials.get( materialName );
        if ( null == rOMtlMaterial )
            throw new ImportException( "Material not found in mtl-file, name = >" + materialName + "<" );

        // Only the attributes given in the file are set; the rest keep PhongMaterial defaults.
        material = new PhongMaterial();

        if ( null != rOMtlMaterial.Kd )
            material.setDiffuseColor( rOMtlMaterial.Kd );

        if ( null != rOMtlMaterial.Ks )
            material.setSpecularColor( rOMtlMaterial.Ks );

        // Ns stays 0.0 when absent, because a parsed value is never below 1.
        if ( rOMtlMaterial.Ns > 0.0 )
            material.setSpecularPower( rOMtlMaterial.Ns );

        // Images belong to the definition, so every material built from it shares the same Image
        // instances.
        if ( null != rOMtlMaterial.mapKd )
            material.setDiffuseMap( rOMtlMaterial.mapKd );

        if ( null != rOMtlMaterial.mapKs )
            material.setSpecularMap( rOMtlMaterial.mapKs );

        if ( null != rOMtlMaterial.mapBump )
            material.setBumpMap( rOMtlMaterial.mapBump );

        // This replaces any earlier material of the same name, so with useCached false the cache
        // holds the latest build.
        materials.put( materialName, material );
        return material;
    }

    PhongMaterial createNoTexMatFrom( final PhongMaterial material, final String newMaterialName )
    {
        final PhongMaterial mat = new PhongMaterial();

        // copy only the simple color parts.
        mat.setDiffuseColor( material.getDiffuseColor() );
        mat.setSpecularColor( material.getSpecularColor() );
        mat.setSpecularPower( material.getSpecularPower() );

        // The copy is registered under the new name, replacing any material stored there, so later
        // cached lookups return it.
        materials.put( newMaterialName, mat );
        return mat;
    }

    /**
     * Definitions accumulate across calls, and a name that is defined again replaces its earlier
     * definition.
     */
    void readMaterialFile( URL mtlFileUrl, ObjModelImporterImpl.BaseURL baseUrl, EnumSet<ObjImportOption> options ) throws ImportException
    {
        try
        {
            // ISO-8859-1 maps every byte to a char, so no byte sequence fails to decode. Read
            // errors become ImportException in readFile, so only a failure to open lands in the
            // catch below, and the import continues without materials. The reader is closed either way.
            try ( final BufferedReader reader = new BufferedReader( new InputStreamReader(mtlFileUrl.openStream(), "ISO-8859-1") ) )
            {
                readFile( reader, rOMaterials, baseUrl );
            }
        }
        catch ( IOException e )
        {
            // A failure to open only logs the URL; earlier definitions and materials stay as they
            // are.
            System.out.println("OShapeImporter : mtl-file not found = " + mtlFileUrl);
        }
    }

    private void readFile( BufferedReader reader, HashMap<String, OMaterial> outputMaterials, ObjModelImporterImpl.BaseURL baseUrl ) throws ImportException
    {
        String line = null;
        String firstWord = null;
        // This is null until the first newmtl, so property lines that come before it are skipped
        // by continue.
        OMaterial currentMaterial = null;

        try
        {
            while ( (line = reader.readLine()) != null)
            {
                firstWord = oSh3DImporter.firstWordOf( line );

                if ( firstWord.equals("newmtl") )
                {
                    // Text must follow the keyword: for a bare "newmtl", indexOf('l') is 5 and the
                    // length 6 is not greater, so the line is ignored and the previous material
                    // stays current.
                    if ( line.length() > line.indexOf( 'l' ) + 1 )
                    {
                        String materialName = oSh3DImporter.trimString( line.substring( line.indexOf( "newmtl") + 6) ); // "newmtl".length() == 6)
                        if (null == materialName || materialName.length() < 1) {
                            // A name that is empty after trimming still gets a definition under a
                            // clock-based name, so the property lines that follow are not attached
                            // to the previous material.
                            materialName = 'M' + Long.toString( System.currentTimeMillis() );
                            System.out.println("Can't read newmtl due to missing name = \"" + line + "\"");
                        }

                        currentMaterial = new OMaterial();
                        outputMaterials.put( materialName, currentMaterial);
                    }
                }
                else
                {
                    // Ka, Ke, illum and d are recognized but ignored, which also keeps them out of
                    // the unsupported-line report.
                    if ( firstWord.equals("Ka") )
                    {
                    }
                    else if ( firstWord.equals("Kd") )
                    {
                        if ( currentMaterial == null )
                            continue;

                        currentMaterial.Kd = readColor( line );
                    }
                    else if ( firstWord.equals("Ks") )
                    {
                        if ( currentMaterial == null )
                            continue;

                        currentMaterial.Ks = readColor( line );
                    }
                    else if ( firstWord.equals("Ke") )
                    {
                    }
                    else if ( firstWord.equals("illum") )
                    {
                    }
                    else if ( firstWord.equals("d") )
                    {
                    }
                    else if ( firstWord.equals("Ns") )
                    {
                        if ( currentMaterial == null )
                            continue;

                        final String substring = line.substring( line.indexOf( 's' ) + 1 );
                        final float exponent = Float.parseFloat( oSh3DImporter.firstWordOf( substring ) ); 
                        // Values below 1 are taken as a fraction and scaled by 128, with 1 as the
                        // floor: 0.5 gives 64, 0.001 gives 1, and 96 stays 96.
                        currentMaterial.Ns = exponent < 1f ? Math.max( 1f, exponent * 128f ) : exponent;
                    }
                    else if ( firstWord.equals("map_Kd") )
                    {
                        if ( currentMaterial == null  )
                            continue;

                        // The whole rest of the line after the keyword, trimmed, becomes the image
                        // path, so a path may contain spaces.
                        currentMaterial.mapKd = readImage( oSh3DImporter.trimString( line.substring( line.indexOf( "map_Kd") + 6) ), baseUrl ); // "map_Kd".length() == 6
                    }
                    else if ( firstWord.equals("map_Ks") )
                    {
                        if ( currentMaterial == null  )
                            continue;

                        currentMaterial.mapKs = readImage( oSh3DImporter.trimString( line.substring( line.indexOf( "map_Ks") + 6) ), baseUrl ); // "map_Ks".length() == 6
                    }
                    else if ( firstWord.equalsIgnoreCase("bump") || firstWord.equalsIgnoreCase("map_Bump") )
                    {
                        if ( currentMaterial == null )
                            continue;

                        String pathNameStr = null;
                        // Both spellings match ignoring case, and indexOf uses the word as
                        // written, so its offset is found before the keyword length of 4 or 8 is
                        // skipped.
                        if ( firstWord.equalsIgnoreCase("bump") )
                            pathNameStr = oSh3DImporter.trimString( line.substring( line.indexOf( firstWord ) + 4 ) ); // "bump".length() == 4
                        else
                            pathNameStr = oSh3DImporter.trimString( line.substring( line.indexOf( firstWord ) + 8 ) ); // "map_Bump".length() == 8
                        currentMaterial.mapBump = readImage( pathNameStr, baseUrl );
                    }
                    else
                    {
                        // Blank lines, comments and a few known but unused keywords stay silent;
                        // anything else is logged and skipped.
                        if (firstWord.length() > 0 && !line.startsWith("#") &&
                            !firstWord.equals("Ni") && !firstWord.equals("Tf") && !firstWord.equals("Tr")
                            && !firstWord.equals("sharpness") && !firstWord.equals("map_Ka") && !firstWord.equals("map_Ns"))
                        System.out.println("OShapeAppearance : Unsupported line = \"" + line + "\"");
                    }
                }
            }
        }
        catch ( IOException e )
        {
            // Read errors abort the whole parse as an ImportException, unlike a failure to open
            // the file.
            throw new ImportException("Material readFile", e );
        }
    }

    private Color readColor( String line ) throws ImportException
    {
        final float[] color = new float[3];
        int charnum = 0;
        int startChar = 0;
        int endChar = -1;
        int found = -1;
        final int whiteSpace = ' '; // Space
        // Skips the two-letter keyword "Kd" or "Ks"; any char up to ' ', tabs included, separates
        // the values.
        final String substring = line.substring( line.indexOf( 'K' ) + 2 );

        try
        {
            int len = substring.length();

            // Stops once three values are parsed; found holds the index of the last parsed value
            // and starts at -1.
            while ( (charnum < len) && found < 2 )
            {
                if ( substring.charAt( charnum ) > whiteSpace )
                {
                    startChar = charnum;
                    ++charnum;
                    while ( charnum < len )
                    {
                        if ( substring.charAt( charnum ) <= whiteSpace ) // break a float value when whitespace is found
                        {
                            endChar = charnum;
                            // Values are clamped into 0 to 1 because the JavaFX Color constructor
                            // rejects components outside that range.
                            color[ ++found ] = Float.parseFloat( substring.substring(startChar, endChar) );
                            if (color[found] > 1.0f)
                                color[found] = 1.0f;
                            else if (color[found] < 0.0f)
                                color[found] = 0.0f;

                            ++charnum;
                            break;
                        }
                        ++charnum;
                    }
                    continue;
                }
                ++charnum;
            }
            // return also for incomplete definitions
            if ( startChar > endChar )
            {
                color[ ++found ] = Float.parseFloat( substring.substring( startChar ) );
                if ( color[found] > 1.0f )
                    color[found] = 1.0f;
                else if ( color[found] < 0.0f )
                    color[found] = 0.0f;
            }
        }
        catch( NumberFormatException e )
        {
            throw new ImportException("Material readColor", e );
        }

        // Missing components stay 0 and alpha is always opaque: "Kd 0.8" gives red 0.8, green 0
        // and blue 0.
        return  new Color( color[0], color[1], color[2], 1.0 );
    }

    private Image readImage( final String fileNameStr, final ObjModelImporterImpl.BaseURL baseUrl )
    {
        URL url = null;
        // Backslash separators become slashes before resolving; the path is tried as absolute
        // first, then as relative to baseUrl.
        String fileName = fileNameStr.replace( '\\', '/');

        url = oSh3DImporter.getUrlForAbsolutPath( fileName );
        if ( null == url )
            url = oSh3DImporter.getUrlForRelativePath( baseUrl, fileName );

        if ( null == url )
            throw new ImportException( "Can't create URL for image path = \n" + fileName );

        Image image = null;
        final String urlExtForm = url.toExternalForm();
        // The extension is everything after the last dot of the URL, compared ignoring case.
        final String urlExt = urlExtForm.substring( urlExtForm.lastIndexOf( '.' ) + 1 );
        try
        {
            
            // TGA and TIFF images come only from the image factory. Other formats use the factory
            // only with MAP_WRITABLEIMAGE, and when it is not used or returns null they load as a
            // JavaFX Image from the URL.
            if ( urlExt.equalsIgnoreCase("tga") )
                image = imgFactory.readImage( urlExt, url );  
            else if ( urlExt.equalsIgnoreCase("tif") || urlExt.equalsIgnoreCase("tiff") )
                image = imgFactory.readImage( urlExt, url );
            else
            {
                if ( asWritableImage )
                	image = imgFactory.readImage( urlExt, url );
                if ( null == image )
                    image = new Image( urlExtForm );
            }

        }
        catch ( IOException e )
        {
            throw new ImportException( "Can't create image for URL = \n" + url.toString(), e );
        }

        if ( null != image )
        {
            // Records the path as written in the file, after slash conversion, next to the
            // resolved URL.
            imagePaths.put( image, new FilePath(fileName, url) );
        }
        else
            throw new ImportException( "Can't create image for URL = \n" + url.toString() );

        return image;
    }

    /**
     * Holds one parsed newmtl block; a null or 0.0 field means that attribute was not given.
     */
    private final class OMaterial
    {
        private Color Kd = null, Ks = null;
        private double Ns = 0.0;
        private Image mapKd = null, mapKs = null, mapBump = null;
    }
}
