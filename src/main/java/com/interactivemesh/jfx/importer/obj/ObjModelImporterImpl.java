/*
 * Parses Wavefront OBJ text into JavaFX MeshViews, one per combination of group, material and face
 * vertex layout. A read method works out the directory of the OBJ for resolving relative names,
 * then readWithLineReader resets the per-import state and readFile sends each line, by its first
 * word, to a bulk reader. The readers append vertex data, face vertex indices and per-face vertex
 * counts to shared growable arrays, while ObjShapeFace and SmGr objects record ranges of face
 * numbers into those arrays. After reading, linkFacesAndLinesToIndices derives per-face offsets
 * and smoothing ids, and createShape3Ds has each shape triangulate, compact and convert its slice
 * into a TriangleMesh. Materials named by mtllib lines are parsed by MtlMaterial, and after
 * close() every read throws.
 */
package com.interactivemesh.jfx.importer.obj;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * WaveFront OBJ importer implementation to be used by ObjModelImporter.
 */
final class ObjModelImporterImpl {

    /**
     * LineReader is a BufferedReader with a larger buffersize.
     */
    private static final class LineReader extends BufferedReader {

        /**
         * Passes SIZE (32768 chars) as the buffer size, so large OBJ files are read in fewer,
         * bigger chunks than BufferedReader's default.
         */
        private LineReader(final Reader reader) {
            super(reader, SIZE);
        }
    }

    /**
     * Read each time a LineReader is constructed, so it sets the buffer size of every later
     * import.
     */
    private static int SIZE = 32768;

    /**
     * Combined normal state of all smoothing groups met so far: NULL until the first smoothing
     * change, then IS_NORMAL or NO_NORMAL, and MIX_NORMAL once groups disagree; smoothGroupChanged
     * updates it and clear and setupForNextImport reset it to NULL.
     */
    private VS_N globalNormalState = VS_N.NULL;

    /**
     * The user's resource URL; setResourceUrl sets it and setResourcePath sets it to null, so at
     * most one of it and basePathU is in effect.
     */
    private URL baseUrlU = null;

    /**
     * The user's resource path exactly as passed, before trimming or normalizing; setResourceUrl
     * sets it to null.
     */
    private String basePathU = null;

    /**
     * When true, relative mtllib names resolve against baseUrlUser; when false, against
     * baseUrlObj, the directory of the OBJ being read.
     */
    private boolean isUserBase = false;

    /**
     * Directory parts of the user's resource path or URL, with a path ending in '/'; null when no
     * user base is set.
     */
    private BaseURL baseUrlUser = null;

    /**
     * Directory of the OBJ currently being read, rebuilt by each read method before any line is
     * parsed.
     */
    private BaseURL baseUrlObj = null;

    /**
     * Stored in radians and kept within [0, pi] by setCreaseAngle; passed to the Normalizer only
     * when a shape generates its own normals.
     */
    private double creaseAngle = Math.toRadians(45.0D);

    /**
     * Starts as just NONE; both setOptions variants replace its contents and allow NONE only when
     * it is the sole option.
     */
    private final EnumSet<ObjImportOption> objOpts = EnumSet.of(ObjImportOption.NONE);

    private final Normalizer normalizer;

    private final MeshSmoother smoother;

    private final MtlMaterial materials;

    private LineReader lReader = null;

    /**
     * Maps a textured material to its copy without maps, so every shape lacking texture
     * coordinates that uses the same material shares a single "_noMap" copy.
     */
    private final HashMap<PhongMaterial, PhongMaterial> matNoTexMatMap;

    /**
     * Shapes in the order readFace created them; createShape3Ds keeps this order for
     * importedMeshViews.
     */
    private final ArrayList<ObjShape> objShapes;

    /**
     * Groups keyed by the name from the last "g" or "o" line, or "Group" before any such line.
     */
    private final HashMap<String, ObjGroup> objGroupsFace;

    /**
     * global
     */
    private int coordsLength = 0;

    /**
     * global
     */
    private int coordsSize = 0;

    /**
     * global
     */
    private float[] coordsList = null;

    /**
     * global
     */
    private int texsLength = 0;

    /**
     * global
     */
    private int texsSize = 0;

    /**
     * global
     */
    private float[] texsList = null;

    /**
     * global
     */
    private int normalsLength = 0;

    /**
     * global
     */
    private int normalsSize = 0;

    /**
     * global
     */
    private float[] normalsList = null;

    /**
     * per Group
     */
    private String currGroupName = "Group";

    /**
     * per Material
     */
    private String currMaterialName = "";

    /**
     * per Face
     */
    private Vertex currVertex = null;

    /**
     * Smoothing id to SmGr; a new map per import. An "s" line adds its id when the id changes, and
     * readFace adds NO_SMOOTH_GROUPS at the first face when no "s" line came before it.
     */
    private HashMap<Integer, SmGr> smGrs = null;

    /**
     * The smoothing group receiving faces; its currRange stays open until the smoothing id changes
     * or the file ends.
     */
    private SmGr currSmGr = null;

    /**
     * id used while no smoothing group is set
     */
    private static final int NO_SMOOTH_GROUPS = -2;

    /**
     * Starts true so the first face opens a smoothing range; an "s" line with a new id sets it
     * again.
     */
    private boolean isSmGrChanged = true;

    /**
     * Id from the last "s" line that changed it; "s off", "s 0", an empty or a non-numeric id all
     * become 0.
     */
    private int currSmGrId = NO_SMOOTH_GROUPS;

    /**
     * Only for the very first face of an import !
     */
    private boolean isVeryFirstFace = true;

    /**
     * at front AND after group, material or vertex type change !!
     */
    private boolean isGrpMatVertChangeFace = true;

    /**
     * faces
     */
    private int[] indCtsListFace = null;

    /**
     * faces
     */
    private ListInfo indCtsListInfoFace = null;

    /**
     * faces
     */
    private int[] startIndicesFace = null;

    /**
     * faces
     */
    private int[] smGrpIdPerFace = null;

    /**
     * faces
     */
    private ListInfo vertIndsListInfoFace = null;

    /**
     * faces
     */
    private int[] coordIndsListFace = null;

    /**
     * faces
     */
    private int[] normalIndsListFace = null;

    /**
     * faces
     */
    private int[] texIndsListFace = null;

    /**
     * faces
     */
    private ObjShapeFace currObjShapeFace = null;

    /**
     * global - MeshViews by their automatic id
     */
    private final HashMap<String, MeshView> namedMeshViews;

    /**
     * global
     */
    private MeshView[] importedMeshViews = null;

    /**
     * Set only by close(); from then on checkIsClosed throws on every read.
     */
    private boolean isClosed = false;

    /**
     * top level importer instance
     */
    private final ObjModelImporter importer;

    /**
     * Scratch lookup from an original vertex, normal or texture index to its compacted index, with
     * NO_SMOOTH_GROUPS (-2) meaning not yet mapped; shared by all compaction calls and all shapes
     * of an import.
     */
    private int[] vertsDone = null;

    /**
     * Original indices written by the previous compaction call, so the next call resets only those
     * vertsDone entries instead of refilling the whole array.
     */
    private int[] resetInds = null;

    /**
     * Creates the helpers and empty maps only; the large coordinate and index arrays are allocated
     * by setupForNextImport on the first read.
     */
    ObjModelImporterImpl(final ObjModelImporter importer) {
        super();

        this.importer = importer;

        this.normalizer = new Normalizer();
        this.smoother = new MeshSmoother();
        this.materials = new MtlMaterial(this);
        this.matNoTexMatMap = new HashMap<>();
        this.objGroupsFace = new HashMap<>();
        this.objShapes = new ArrayList<>();
        this.namedMeshViews = new HashMap<>();
    }

    /**
     * Converts the stored radians back to degrees.
     */
    double getCreaseAngle() {
        return Math.toDegrees(this.creaseAngle);
    }

    /**
     * Takes degrees and clamps the result to [0, pi]: 200 degrees gives about 3.49 rad, above pi,
     * so pi is stored and the getter returns about 180; -10 degrees becomes 0.
     */
    void setCreaseAngle(double creaseAngle) {

        creaseAngle = Math.toRadians(creaseAngle);

        if (creaseAngle < 0.0D) {
            creaseAngle = 0.0D;

        } else if (creaseAngle > (Math.PI)) {
            // Goes through float, so the stored bound is float-precision pi and getCreaseAngle
            // returns a value very close to, not exactly, 180.
            creaseAngle = (float) (Math.PI);
        }

        this.creaseAngle = creaseAngle;
    }

    String getResourcePath() {
        return this.basePathU;
    }

    /**
     * A null or empty path turns the user base off; otherwise the path is trimmed, backslashes
     * become slashes and a trailing slash is added before it is turned into an absolute URL.
     * "C:\models" becomes "C:/models/" and then the file URL path "/C:/models/"; a relative
     * "models" has no colon and no leading slash, gets no URL and throws.
     */
    void setResourcePath(final String pathU) {

        // Setting a path cancels any URL set before, so the two settings never apply at once.
        this.baseUrlU = null;
        this.basePathU = pathU;
        this.isUserBase = (this.basePathU != null) && (this.basePathU.length() > 0);

        if (this.isUserBase) {
            String normPath = pathU.trim();
            normPath = normPath.replace('\\', '/');

            if (!normPath.endsWith("/")) {
                normPath = normPath + "/";
            }

            final URL urlU = getUrlForAbsolutPath(normPath);
            if (urlU == null) {
                throw new ImportException(
                        "ObjModelImporter setResourcePath : Can't create absolute URL from = " //
                                + normPath);
            }

            // Only protocol, host, port and path are kept, which is all getUrlForRelativePath
            // needs to build resource URLs.
            this.baseUrlUser = new BaseURL();

            this.baseUrlUser.protocol = urlU.getProtocol();

            this.baseUrlUser.host = urlU.getHost();
            this.baseUrlUser.port = urlU.getPort();

            this.baseUrlUser.path = urlU.getPath();

        } else {
            this.baseUrlUser = null;
        }
    }

    URL getResourceUrl() {
        return this.baseUrlU;
    }

    void setResourceUrl(final URL urlU) {

        this.basePathU = null;
        this.baseUrlU = urlU;
        this.isUserBase = (urlU != null);

        if (isUserBase) {
            this.baseUrlUser = new BaseURL();

            this.baseUrlUser.protocol = urlU.getProtocol();

            this.baseUrlUser.host = urlU.getHost();
            this.baseUrlUser.port = urlU.getPort();

            this.baseUrlUser.path = urlU.getPath();

            if (!this.baseUrlUser.path.endsWith("/")) {
                this.baseUrlUser.path = this.baseUrlUser.path + "/";
            }

        } else {
            this.baseUrlUser = null;
        }
    }

    /**
     * Returns a clone, so callers can change the set without touching the importer's options.
     */
    EnumSet<ObjImportOption> getOptions() {
        return this.objOpts.clone();
    }

    /**
     * Rejects null or empty input and NONE mixed with other options; NONE alone is accepted and
     * duplicates collapse in the EnumSet. The new set is passed on to MtlMaterial so material
     * parsing sees the same options.
     */
    void setOptions(final ObjImportOption... objOpts) {

        if ((objOpts != null) && ((objOpts.length >= 1))) {
            if (objOpts.length > 1) {
                for (final ObjImportOption loOpt : objOpts) {
                    if (loOpt == ObjImportOption.NONE) {
                        throw new IllegalArgumentException(
                                "options include ObjImportOption.NONE");
                    }
                }
            }

            // All checks run before the clear, so a rejected call leaves the previous options in
            // place.
            this.objOpts.clear();

            for (final ObjImportOption opt : objOpts) {
                this.objOpts.add(opt);
            }
        } else {
            throw new IllegalArgumentException(
                    "options is null || options' length < 1");
        }

        this.materials.setOptions(this.objOpts);
    }

    /**
     * Same rules as the varargs variant: NONE only alone, null or empty rejected before anything
     * changes, and the result is forwarded to MtlMaterial.
     */
    void setOptions(final EnumSet<ObjImportOption> objOpts) {

        if ((objOpts != null) && (!objOpts.isEmpty())) {
            if (objOpts.size() > 1) {
                for (final ObjImportOption loOpt : objOpts) {
                    if (loOpt == ObjImportOption.NONE) {
                        throw new IllegalArgumentException(
                                "options include ObjImportOption.NONE");
                    }
                }
            }

            this.objOpts.clear();
            this.objOpts.addAll(objOpts);
        } else {
            throw new IllegalArgumentException(
                    "options is null || options is empty");
        }

        this.materials.setOptions(this.objOpts);
    }

    void read(final File fi) throws ImportException {

        // checkIsClosed throws when closed, so this return is only reached with a false result.
        if (checkIsClosed()) {
            return;
        }

        if (fi == null) {
            throw new ImportException("ObjModelImporter read(File file) : file is null !");

        } else if (!fi.exists()) {
            throw new ImportException("ObjModelImporter read(File file) : file doesn't exist !");

        } else if (fi.isDirectory()) {
            throw new ImportException("ObjModelImporter read(File file) : file is directory !");

        } else if (!fi.canRead()) {
            throw new ImportException("ObjModelImporter read(File file) : file can't be read !");
        }

        try {
            URL objUrlU = fi.toURI().toURL();
            this.baseUrlObj = new BaseURL();
            this.baseUrlObj.protocol = objUrlU.getProtocol();

            this.baseUrlObj.host = objUrlU.getHost();
            this.baseUrlObj.port = objUrlU.getPort();

            this.baseUrlObj.path = objUrlU.getPath();

            // Cuts the file name off, leaving the directory with its trailing slash:
            // "/data/m/x.obj" becomes "/data/m/"; with no slash at all the root "/" is used.
            final int ix = this.baseUrlObj.path.lastIndexOf('/');
            if (ix >= 0) {
                this.baseUrlObj.path = this.baseUrlObj.path.substring(0, (ix + 1));
            } else if (ix < 0) {
                this.baseUrlObj.path = Character.toString('/');
            }

        } catch (MalformedURLException ex) {
            throw new ImportException("ObjModelImporter read(File file) : \n" + ex.getMessage(), ex);
        }

        try {
            // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
            // error and the ASCII keywords of OBJ stay intact.
            final InputStreamReader reader = new InputStreamReader(
                    new FileInputStream(fi), "ISO-8859-1");

            readWithLineReader(reader);

        } catch (FileNotFoundException ex) {
            throw new ImportException("ObjModelImporter read(File file) : \n" + ex.getMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new ImportException("ObjModelImporter read(File file) : \n" + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new ImportException("ObjModelImporter read(File file) : \n" + ex.getMessage(), ex);
        }
    }

    /**
     * An absolute name (a scheme, a drive letter or a leading slash) is used as is; any other name
     * is resolved against the user.dir directory. With user.dir "C:\work" and "./m/a.obj", the
     * base becomes "/C:/work/", normalizePath drops "./" and the URL path is "/C:/work/m/a.obj".
     */
    void read(final String fName) throws ImportException {

        if (checkIsClosed()) {
            return;
        }

        // An empty name is rejected with the same message as null.
        if ((fName == null) || (fName.length() < 1)) {
            throw new ImportException("ObjModelImporter read(String fileName) : fileName is null !");
        }

        URL objUrlU = null;
        try {
            String fileName = fName.replace('\\', '/');
            objUrlU = getUrlForAbsolutPath(fileName);
            if (objUrlU == null) {
                // System.getProperty can throw SecurityException under a security manager; the
                // catch below turns that into an ImportException.
                final String prop = System.getProperty("user.dir");
                // When user.dir is empty objUrlU stays null, and the check just below throws.
                if (prop.length() > 0) {
                    String tmpStr = prop.replace('\\', '/');
                    if (tmpStr.charAt(0) != '/') {
                        tmpStr = '/' + tmpStr;
                    }
                    if (tmpStr.charAt(tmpStr.length() - 1) != '/') {
                        tmpStr = tmpStr + '/';
                    }
                    objUrlU = new URL("file", null, normalizePath(tmpStr, fileName));
                }
            }

            if (objUrlU == null) {
                throw new ImportException(
                        "ObjModelImporter read(String fileName) : Can' create URL f0r = \n" + fileName);
            }

            this.baseUrlObj = new BaseURL();
            this.baseUrlObj.protocol = objUrlU.getProtocol();

            this.baseUrlObj.host = objUrlU.getHost();
            this.baseUrlObj.port = objUrlU.getPort();

            this.baseUrlObj.path = objUrlU.getPath();

            final int ix = this.baseUrlObj.path.lastIndexOf('/');
            if (ix >= 0) {
                this.baseUrlObj.path = this.baseUrlObj.path.substring(0, (ix + 1));
            } else if (ix < 0) {
                this.baseUrlObj.path = Character.toString('/');
            }

        } catch (SecurityException ex) {
            throw new ImportException("ObjModelImporter read(String fileName) : \n" + ex.getMessage(), ex);

        } catch (MalformedURLException ex) {
            throw new ImportException("ObjModelImporter read(String fileName) : \n" + ex.getMessage(), ex);
        }

        try {
            final InputStreamReader reader = new InputStreamReader(
                    objUrlU.openStream(), "ISO-8859-1");

            readWithLineReader(reader);

        } catch (FileNotFoundException ex) {
            throw new ImportException("ObjModelImporter read(String fileName) : \n" + ex.getMessage(), ex);

        } catch (UnsupportedEncodingException ex) {
            throw new ImportException("ObjModelImporter read(String fileName) : \n" + ex.getMessage(), ex);

        } catch (IOException ex) {
            throw new ImportException("ObjModelImporter read(String fileName) : \n" + ex.getMessage(), ex);
        }
    }

    /**
     * ObjModelImporter read(URL url)
     */
    void read(final URL url) throws ImportException {

        if (checkIsClosed()) {
            return;
        }

        if (url == null) {
            throw new ImportException("ObjModelImporter read(URL url) : url is null !");
        }

        this.baseUrlObj = new BaseURL();
        this.baseUrlObj.protocol = url.getProtocol();

        this.baseUrlObj.host = url.getHost();
        this.baseUrlObj.port = url.getPort();

        this.baseUrlObj.path = url.getPath();

        final int ix = this.baseUrlObj.path.lastIndexOf('/');
        if (ix >= 0) {
            this.baseUrlObj.path = this.baseUrlObj.path.substring(0, (ix + 1));
        } else {
            this.baseUrlObj.path = Character.toString('/');
        }

        try {
            final InputStreamReader reader = new InputStreamReader(
                    url.openStream(), "ISO-8859-1");

            readWithLineReader(reader);

        } catch (FileNotFoundException ex) {
            throw new ImportException("ObjModelImporter read(URL url) : \n" + ex.getMessage(), ex);

        } catch (UnsupportedEncodingException ex) {
            throw new ImportException("ObjModelImporter read(URL url) : \n" + ex.getMessage(), ex);

        } catch (IOException ex) {
            throw new ImportException("ObjModelImporter read(URL url) : \n" + ex.getMessage(), ex);
        }
    }

    /**
     * Return all new created MeshViews
     */
    MeshView[] getImport() {

        // Returns a copy of the last import's array, or null (not an empty array) when nothing was
        // imported or no shape was built.
        MeshView[] meshViews = null;
        final int length = (importedMeshViews != null) ? importedMeshViews.length : 0;
        if (length > 0) {
            meshViews = new MeshView[length];
            for (int i = 0; i < length; ++i) {
                meshViews[i] = importedMeshViews[i];
            }
        }

        return meshViews;
    }

    Map<String, MeshView> getNamedMeshViews() {

        // Copies the id-to-MeshView map, returning null when it is empty; when two shapes got the
        // same id, only the one built later is in the map.
        Map<String, MeshView> map = null;
        final int size = namedMeshViews.size();
        if (size > 0) {
            map = new HashMap<>(size, 1.0F);

            for (final Map.Entry<String, MeshView> entry : namedMeshViews.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    Map<String, PhongMaterial> getNamedMaterials() {

        // Copies the materials map that MtlMaterial reports as used, returning null when there are
        // none.
        Map<String, PhongMaterial> map = null;
        final HashMap<String, PhongMaterial> matsMap = this.materials.getAllUsedMaterials();
        final int size = (matsMap != null) ? matsMap.size() : 0;
        if (size > 0) {
            map = new HashMap<>(size, 1.0F);

            for (final Map.Entry<String, PhongMaterial> entry : matsMap.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    IdentityHashMap<Image, FilePath> getImagePaths() {

        // Copies the image-to-path map into a new IdentityHashMap, so images are matched by
        // reference and not by equals; returns null when there are no images.
        final IdentityHashMap<Image, FilePath> uniqueImagePaths = this.materials.getImagePaths();
        final int size = uniqueImagePaths.size();
        if (size > 0) {
            final IdentityHashMap<Image, FilePath> copyMap = new IdentityHashMap<>(size);
            for (final Map.Entry<Image, FilePath> entry : uniqueImagePaths.entrySet()) {
                copyMap.put(entry.getKey(), entry.getValue());
            }

            return copyMap;
        }

        return null;
    }

    /**
     * Drops the results and all per-import state, including the large coordinate and index arrays,
     * so the next read allocates them again. Options, crease angle, resource base and the closed
     * flag are kept, and the instance stays usable.
     */
    void clear() {

        this.objShapes.clear();

        this.namedMeshViews.clear();
        this.importedMeshViews = null;

        this.materials.clear();

        this.currVertex = null;
        this.globalNormalState = VS_N.NULL;

        if (this.smGrs != null) {
            for (final SmGr grp : this.smGrs.values()) {
                grp.clear();
            }

            this.smGrs.clear();
            this.smGrs = null;
        }

        this.objGroupsFace.clear();

        this.coordsList = null;
        this.normalsList = null;
        this.texsList = null;

        this.currSmGr = null;
        this.isSmGrChanged = true;
        this.currSmGrId = NO_SMOOTH_GROUPS;
        this.isVeryFirstFace = true;
        this.isGrpMatVertChangeFace = true;
        this.currGroupName = "Group";
        this.currMaterialName = "";

        this.indCtsListFace = null;
        this.indCtsListInfoFace = null;

        this.startIndicesFace = null;
        this.smGrpIdPerFace = null;

        this.vertIndsListInfoFace = null;
        this.coordIndsListFace = null;
        this.normalIndsListFace = null;
        this.texIndsListFace = null;

        this.currObjShapeFace = null;
    }

    /**
     * Final shutdown: after the flag is set, every read throws through checkIsClosed. Besides
     * clear() it also drops the compaction scratch arrays and closes the smoother and material
     * helpers.
     */
    void close() {

        this.isClosed = true;

        clear();

        this.vertsDone = null;
        this.resetInds = null;

        this.smoother.close();
        this.materials.close();
    }

    // package private
    URL getUrlForRelativePath(final BaseURL burl, final String relativeP) {

        // Joins a relative name to a base directory after turning backslashes into slashes: base
        // path "/data/m/" with "tex\a.png" gives "/data/m/tex/a.png" on the base's protocol, host
        // and port. A malformed result is wrapped in an ImportException that lists every part.
        final String fileName = relativeP.replace('\\', '/');

        try {
            return new URL(burl.protocol, burl.host,
                    burl.port, normalizePath(burl.path, fileName));

        } catch (MalformedURLException ex) {
            throw new ImportException("\nObjModelImporter Can't build URL for resource relative to file.\n"
                    + "protocol = " + burl.protocol + ", host = " + burl.host + ", port = " + burl.port
                    + "\npath = " + burl.path
                    + "\nrelativeP path = " + fileName, ex);
        }
    }

    // package private
    URL getUrlForAbsolutPath(final String pathU) {

        URL pathUrl = null;
        // A colon at index 0 gives ix == 0, so such a path falls through to the leading-slash
        // test.
        final int ix = pathU.indexOf(":");

        try {
            if (ix > 0) {
                // Only the part before the first colon is compared, case-insensitively and by
                // prefix, so "https" and "jar" both count as schemes.
                final String str = pathU.substring(0, ix).toLowerCase(Locale.ENGLISH);
                if (str.startsWith("jar")
                        || str.startsWith("http")
                        || str.startsWith("file")
                        || str.startsWith("ftp")) {
                    pathUrl = new URI(pathU).toURL();
                } else {
                    // Any other prefix before a colon, such as a Windows drive letter, is treated
                    // as a file path and given a leading slash.
                    if (pathU.charAt(0) != '/') {
                        pathUrl = new URL("file", null, "/" + pathU);
                    } else {
                        pathUrl = new URI(pathU).toURL();
                    }
                }

            } else if (pathU.charAt(0) == '/') {
                pathUrl = new URL("file", null, pathU);
            }

        } catch (URISyntaxException ex) {
            throw new ImportException("ObjModelImporter Can't create URI !\nPath = " + pathU + "<!", ex);

        } catch (MalformedURLException ex) {
            throw new ImportException("ObjModelImporter Can't create URL !\nPath = " + pathU + "<!", ex);
        }

        return pathUrl;
    }

    /**
     * Resolves a child path ("./x" or "../../x") against a base directory path.
     */
    private String normalizePath(final String base, final String child) {

        // A leading "./" is dropped and the rest appended to base, which must end with '/'.
        if (child.indexOf("./") == 0) {
            final String sub = child.substring(2);
            return base + sub;
        }

        // The position of the last "../" gives how many there are, assuming they all stand
        // together at the start: "../../x.png" has its last one at index 3, so counter = 3 / 3 + 1
        // = 2.
        final int ix = child.lastIndexOf("../");
        int counter = 0;
        if (ix >= 0) {
            counter = (ix / 3) + 1;
        }
        if (counter > 0) {
            // The search starts before base's trailing slash, so the first "../" removes the last
            // directory. With base "/a/b/c/" this finds index 4, the loop then finds index 2, and
            // the result is "/a/" + "x.png".
            int lastBaseIndex = base.lastIndexOf('/', base.length() - 2);
            // Thrown when the child climbs above the first directory of base.
            if (lastBaseIndex < 0) {
                throw new ImportException("ObjModelImporter normalizePath : lastBaseIndex < 0 ! \n"
                        + "base = " + base + " child = " + child);
            }

            --counter;
            while (counter > 0) {
                lastBaseIndex = base.lastIndexOf('/', lastBaseIndex - 1);
                if (lastBaseIndex < 0) {
                    throw new ImportException("ObjModelImporter normalizePath : lastBaseIndex < 0 ! \n"
                            + "base = " + base + " child = " + child);
                }
                --counter;
            }

            return base.substring(0, lastBaseIndex + 1) + child.substring(ix + 3);
        }

        // With neither "./" nor "../" the child is appended as is.
        return base + child;
    }

    /**
     * Throws rather than returning true, so callers continue only when the importer is open.
     */
    private boolean checkIsClosed() {
        if (this.isClosed) {
            throw new ImportException(
                    "ObjModelImporter is closed! Can't be used anymore!");
        }
        return this.isClosed;
    }

    /**
     * Resets per-import state but keeps the large arrays of an earlier import and only zeroes
     * their sizes; the first import allocates 300000 coordinate floats, 300000 normal floats,
     * 200000 texture floats, 210000 face counts and 630000 vertex indices.
     */
    private void setupForNextImport() throws ImportException {

        this.objShapes.clear();

        this.namedMeshViews.clear();
        this.importedMeshViews = null;

        this.materials.clear();

        this.currVertex = null;
        this.globalNormalState = VS_N.NULL;

        if (this.smGrs != null) {
            for (final SmGr grp : this.smGrs.values()) {
                grp.clear();
            }

            this.smGrs.clear();
            this.smGrs = null;
        }

        this.objGroupsFace.clear();

        this.currSmGr = null;
        this.isSmGrChanged = true;
        this.currSmGrId = NO_SMOOTH_GROUPS;
        this.isVeryFirstFace = true;
        this.isGrpMatVertChangeFace = true;
        this.currGroupName = "Group";
        this.currMaterialName = "";

        this.currObjShapeFace = null;

        this.startIndicesFace = null;
        this.smGrpIdPerFace = null;

        // Normal and texture index arrays are created by readFace only when a face type needs
        // them, always with the same length as coordIndsListFace so all three stay index-aligned.
        this.normalIndsListFace = null;
        this.texIndsListFace = null;

        if (this.coordsList == null) {
            this.coordsLength = 300000;
            this.coordsList = new float[this.coordsLength];
        }
        this.coordsSize = 0;

        if (this.normalsList == null) {
            this.normalsLength = 300000;
            this.normalsList = new float[this.normalsLength];
        }
        this.normalsSize = 0;

        if (this.texsList == null) {
            this.texsLength = 200000;
            this.texsList = new float[this.texsLength];
        }
        this.texsSize = 0;

        // Created here rather than being null-checked, because readFile and readFace put into it
        // without checks.
        this.smGrs = new HashMap<>();

        // Each ListInfo is created together with its array, because its length field is the
        // capacity the readers compare against before writing.
        if (this.indCtsListFace == null) {
            this.indCtsListInfoFace = new ListInfo(210000, 0);
            this.indCtsListFace = new int[this.indCtsListInfoFace.length];
        }
        this.indCtsListInfoFace.size = 0;

        if (this.coordIndsListFace == null) {
            this.vertIndsListInfoFace = new ListInfo(630000, 0);
            this.coordIndsListFace = new int[this.vertIndsListInfoFace.length];
        }
        this.vertIndsListInfoFace.size = 0;
    }

    /**
     * The order matters: state is reset, every line is read, the reader is closed, then per-face
     * offsets are derived before any shape builds its mesh from them, and the importer is told
     * last.
     */
    private void readWithLineReader(final Reader reader) throws IOException {

        setupForNextImport();

        boolean close = false;
        try {
            lReader = new LineReader(reader);

            readFile();

            lReader.close();
            // Marks the reader as closed so the finally block does not close it a second time.
            close = true;
            lReader = null;

        } catch (Exception ex) {
            // Rethrows unchanged; the try exists so the finally block closes the reader when
            // reading fails.
            throw ex;

        } finally {
            if (!close) {
                lReader.close();
                lReader = null;
            }
        }

        linkFacesAndLinesToIndices();

        createShape3Ds();

        importer.onFileImported();
    }

    private void linkFacesAndLinesToIndices() {

        // Does nothing when no face was read; then no shape exists and startIndicesFace is never
        // used.
        if ((!this.isVeryFirstFace) && (this.indCtsListInfoFace != null) && (this.indCtsListInfoFace.size > 0)) {

            final int size = this.indCtsListInfoFace.size;

            // first vertex index of each face
            this.startIndicesFace = new int[size];
            int index = 0;

            for (int i = 0; i < size; ++i) {
                // Prefix sums of the vertex counts give each face's first position in the vertex
                // index arrays: counts [3, 4, 3] give starts [0, 3, 7].
                this.startIndicesFace[i] = index;

                index += this.indCtsListFace[i];
            }

            if ((this.smGrs != null) && (this.smGrs.size() > 0)) {
                SmGr smgr = null;
                final Iterator<SmGr> itx = this.smGrs.values().iterator();

                Iterator<Range> itr = null;
                Range range = null;
                // Sized to the capacity of the face count array, which is at least the number of
                // faces, so every face number in a range is a valid index.
                this.smGrpIdPerFace = new int[this.indCtsListFace.length];

                while (itx.hasNext()) {
                    smgr = itx.next();
                    itr = smgr.faceIndsRanges.iterator();

                    while (itr.hasNext()) {
                        range = itr.next();
                        // Writes the group's id on every face of each of its ranges; the ranges of
                        // different groups do not overlap, as each opens where the previous one
                        // closed.
                        for (int ix = range.start; ix < range.end; ++ix) {
                            this.smGrpIdPerFace[ix] = smgr.id;
                        }
                    }
                }
            }
        }
    }

    /**
     * Read OBJ
     */
    private void readFile() throws IOException {

        // Runs with one line of lookahead: each bulk reader consumes consecutive lines of its own
        // kind and returns the first line it did not use, which line2 hands to the next pass
        // without reading again.
        String line = null;
        String line2 = null;
        do {
            if (line2 != null) {
                line = line2;
                line2 = null;
            } else {
                line = lReader.readLine();
            }

            if (line == null) {
                break; // while loop
            }

            line2 = null;

            // Words are split on any char at or below ' ', so tabs separate them as well as
            // spaces.
            final String word1 = firstWordOf(line);

            if (word1.equals("v")) {
                line2 = readCoordsChars(line);
                continue;
            }

            if (word1.equals("vt")) {
                line2 = readTexCoords(line);
                continue;
            }

            if (word1.equals("vn")) {
                line2 = readNormalsChars(line);
                continue;
            }

            // An "fo" line is parsed like "f", but readFaces continues only over "f" lines, so
            // each "fo" line passes back through here.
            if (word1.equals("f") || word1.equals("fo")) {
                line2 = readFace(line);
                continue;
            }

            // Line elements and points are read past and dropped; no geometry is built from them.
            if (word1.equals("l")) {
                line2 = readLLines(line);
                continue;
            }

            if (word1.equals("p")) {
                line2 = readPoints(line);
                continue;
            }

            if (word1.equals("g") || word1.equals("o")) {

                String gname = "";
                if (line.length() > 1) {
                    // Only the first word after the keyword is used: "g body left" gives "body".
                    final String gn = firstWordOf(line.substring(1));
                    if (gn.length() > 0) {
                        gname = gn;
                    }
                }

                // gname is never null here; an empty name throws with a message naming the
                // statement that lacked it.
                if ((gname == null) || (gname.length() < 1)) {
                    if (!word1.equals("g")) {
                        throw new ImportException(
                                "Object name is missing in o-statement, line = >" + line + "<");
                    }
                    throw new ImportException(
                            "Group name is missing in g-statement, line = >" + line + "<");
                }

                this.currGroupName = gname;

                /** flag for first face
                 **  -   finish current shape / group
                 **  -   set new shape / group */
                this.isGrpMatVertChangeFace = true;
                continue;
            }

            if (word1.equals("s")) {

                // With GENERATE_NORMALS set, "s" lines are ignored and smoothing comes only from
                // generated normals.
                if (!this.objOpts.contains(ObjImportOption.GENERATE_NORMALS)) {
                    String newId = "";
                    if (line.length() > 1) {
                        // Assumes exactly one blank after "s": "s 1" gives "1" and "s off" gives
                        // "off"; a bare "s" gives "".
                        newId = line.substring(2);
                    }

                    int nid = 0;
                    try {
                        if ((newId != null) && (newId.length() >= 1) && (!newId.equals("off"))) {
                            nid = Integer.parseInt(newId);
                        }

                    } catch (NumberFormatException ex) {
                        nid = 0;
                    }

                    // Only a change of id opens a new smoothing range, so repeated "s 1" lines
                    // cost nothing.
                    if (nid != this.currSmGrId) {
                        this.currSmGrId = nid;

                        if (!this.smGrs.containsKey(this.currSmGrId)) {
                            this.smGrs.put(this.currSmGrId, new SmGr(this.currSmGrId));
                        }

                        this.isSmGrChanged = true;
                    }
                }

                continue;
            }

            if (word1.equals("usemtl")) {

                String mName = "";
                // The name is taken after the first 'l' of the line, the last letter of "usemtl":
                // "usemtl wood" gives "wood".
                if (line.length() > (line.indexOf('l') + 1)) {
                    final String mn = firstWordOf(line.substring(line.indexOf('l') + 1));

                    if (mn.length() > 0) {
                        mName = mn;
                    }
                }

                if ((mName == null) || (mName.length() < 1)) {

                    throw new ImportException(
                            "Material name is missing in usemtl-statement, line = >" + line + "<");
                }

                this.currMaterialName = mName;

                /** flag for first face
                 **  -   finish current shape / group
                 **  -   set new shape / group */
                this.isGrpMatVertChangeFace = true;
                continue;
            }

            // Finds every ".mtl" after "mtllib", so one line may name several files, even names
            // with blanks. In "mtllib a.mtl b c.mtl" the first pass takes chars 6 to 12, trimmed
            // to "a.mtl", and the second takes chars 12 to 20, trimmed to "b c.mtl".
            if (word1.equals("mtllib")) {
                int ixStart = -1;
                int ixEnd = -1;
                String mtlfName = null;

                ixStart = line.indexOf('b') + 1;
                ixEnd = line.indexOf(".mtl", ixStart);

                while ((ixStart > 0) && (ixStart < ixEnd)) {
                    ixEnd += 4;
                    mtlfName = trimString(line.substring(ixStart, ixEnd));

                    if ((mtlfName != null) && (mtlfName.endsWith(".mtl"))) {

                        URL pathUrlU = null;
                        BaseURL url = null;
                        try {
                            String fileName = mtlfName.replace('\\', '/');
                            // An absolute name is used directly; otherwise the user base, when
                            // set, takes priority over the directory of the OBJ.
                            pathUrlU = getUrlForAbsolutPath(fileName);
                            if (pathUrlU == null) {
                                if (this.isUserBase) {
                                    pathUrlU = getUrlForRelativePath(this.baseUrlUser, fileName);
                                } else {
                                    pathUrlU = getUrlForRelativePath(this.baseUrlObj, fileName);
                                }
                            }

                            if (pathUrlU == null) {
                                throw new ImportException(
                                        "ObjModelImporter Can' create URL for .mtl = \n" + fileName);
                            }

                            url = new BaseURL();
                            url.protocol = pathUrlU.getProtocol();

                            url.host = pathUrlU.getHost();
                            url.port = pathUrlU.getPort();
                            url.path = pathUrlU.getPath();

                            // The material file's own directory goes with it, so texture names
                            // inside the .mtl resolve relative to that file.
                            final int jx = url.path.lastIndexOf('/');
                            if (jx >= 0) {
                                url.path = url.path.substring(0, (jx + 1));

                            } else if (jx < 0) {
                                url.path = Character.toString('/');
                            }

                        } catch (SecurityException ex) {
                            throw new ImportException(
                                    "ObjModelImporter readFile", ex);
                        }

                        // Parsed at the point the statement appears; material names are resolved
                        // later, when createShape3Ds builds the meshes.
                        this.materials.readMaterialFile(pathUrlU, url, this.objOpts);
                    }

                    ixStart = ixEnd;
                    ixEnd = line.indexOf(".mtl", ixStart);
                }

                continue;
            }

            // Other lines are reported on standard output and ignored; blank lines and '#'
            // comments pass silently.
            if ((word1.length() > 0) && (!line.startsWith("#"))) {
                System.out.println("OShapeImporter : Unsupported line = " + line);
            }
        } while (true);

        // Closes the open ranges at the number of stored faces, making each end exclusive.
        if (this.currSmGr != null) {
            this.currSmGr.currRange.end = this.indCtsListInfoFace.size;
        }

        if (this.currObjShapeFace != null) {
            this.currObjShapeFace.currRange.end = this.indCtsListInfoFace.size;
        }
    }

    /**
     * Reads consecutive "v" lines, returns the first following line of another type.
     */
    private String readCoordsChars(String s) throws IOException {

        // Each "v" line contributes up to three floats parsed from index 2, just after "v "; any
        // further numbers on the line are skipped.
        int counter = 0;

        int sLen = 2;

        int strStart = 2;
        int sEnd = s.length();

        do {
            counter = 0;
            sLen = 2;
            strStart = 2;
            sEnd = s.length();

            // Grows by half when fewer than four slots remain: with a capacity of 300000 and
            // 299997 floats used, 299997 + 3 >= 300000 and the new capacity is 449995.
            if (this.coordsSize + 3 >= this.coordsLength) {
                final float[] tmp = this.coordsList;

                this.coordsLength = (int) (this.coordsSize * 1.5);
                this.coordsList = new float[this.coordsLength];

                System.arraycopy(tmp, 0, this.coordsList, 0, this.coordsSize);
            }

            final char[] c = s.toCharArray();

            try {
                do {
                    // Chars at or below ' ' separate numbers; sLen marks where the current number
                    // starts.
                    if (c[strStart] > ' ') {
                        sLen = strStart;

                        do {
                            ++strStart;

                        } while ((strStart < sEnd) && (c[strStart] > ' '));

                        this.coordsList[this.coordsSize++] = Float.parseFloat(
                                new String(c, sLen, strStart - sLen));

                        ++counter;
                    }

                    ++strStart;

                } while ((strStart < sEnd) && (counter < 3));

            } catch (NumberFormatException ex) {
                throw new ImportException("ObjModelImporter readCoords", ex);
            }

            // Continues while the next line is also a "v" line; the first other line, or null at
            // end of input, is returned to readFile.
            s = lReader.readLine();
            if (s == null) {
                break;
            }

        } while (firstWordOf(s).equals("v"));

        return s;
    }

    /**
     * Reads consecutive "vt" lines, returns the first following line of another type.
     */
    private String readTexCoords(String s) throws IOException {

        // Each "vt" line contributes up to two floats (u, v) parsed from index 3, just after "vt
        // "; a third value is skipped.
        int counter = 0;
        int sLen = 3;
        int sEnd;

        do {
            counter = 0;
            sLen = 3;
            sEnd = s.length();

            // Grows to the larger of 1.5 times the used size and two thirds of the coordinate
            // capacity.
            if (this.texsSize + 2 >= this.texsLength) {
                final float[] tmp = this.texsList;

                this.texsLength = Math.max((int) (this.texsSize * 1.5),
                        (int) (this.coordsLength * 2.0 / 3.0));
                this.texsList = new float[this.texsLength];

                System.arraycopy(tmp, 0, this.texsList, 0, this.texsSize);
            }

            try {
                do {
                    if (s.charAt(sLen) > ' ') {
                        final int indexSpace = sLen;
                        do {
                            ++sLen;
                        } while ((sLen < sEnd) && (s.charAt(sLen) > ' '));

                        this.texsList[this.texsSize++] = Float.parseFloat(
                                s.substring(indexSpace, sLen));

                        ++counter;
                    }

                    ++sLen;

                    if (sLen >= sEnd) {
                        break;
                    }

                } while (counter < 2);

            } catch (NumberFormatException ex) {

                throw new ImportException("ObjModelImporter readTexCoords", ex);
            }

            s = lReader.readLine();
            if (s == null) {
                break;
            }

        } while (firstWordOf(s).equals("vt"));

        return s;
    }

    /**
     * Reads consecutive "vn" lines, returns the first following line of another type.
     */
    private String readNormalsChars(String s) throws IOException {

        // Each "vn" line contributes three floats parsed from index 3, just after "vn ".
        int indexSpace = 0;
        int counter = 0;
        int sLen = 3;
        int sEnd;

        do {
            counter = 0;
            sLen = 3;
            sEnd = s.length();

            // Grows to the larger of 1.5 times the used size and the coordinate capacity.
            if (this.normalsSize + 3 >= this.normalsLength) {
                final float[] tmp = this.normalsList;

                this.normalsLength = Math.max((int) (this.normalsSize * 1.5),
                        this.coordsLength);
                this.normalsList = new float[this.normalsLength];

                System.arraycopy(tmp, 0, this.normalsList, 0, this.normalsSize);
            }

            final char[] c = s.toCharArray();

            try {
                do {
                    if (c[sLen] > ' ') {
                        indexSpace = sLen;
                        do {
                            ++sLen;

                        } while ((sLen < sEnd) && (c[sLen] > ' '));

                        this.normalsList[this.normalsSize++] = Float.parseFloat(
                                new String(c, indexSpace, sLen - indexSpace));

                        ++counter;
                    }

                    ++sLen;

                    if (sLen >= sEnd) {
                        break;
                    }

                } while (counter < 3);

            } catch (NumberFormatException ex) {
                throw new ImportException("ObjModelImporter readNormals", ex);
            }

            s = lReader.readLine();
            if (s == null) {
                break;
            }

        } while (firstWordOf(s).equals("vn"));

        return s;
    }

    /**
     * Determines the vertex type of a face line from the slashes of its first vertex.
     */
    private Vertex determineVertex(final String s) {

        // The layout comes from the slashes of the first face vertex: "f 1 2 3" is C, "f 1/2 ..."
        // is CT, "f 1//3 ..." is CN with the slashes 1 apart, and "f 1/2/3 ..." is CTN with the
        // slashes 2 apart.
        int ix1 = -1;
        int ix2 = -1;

        final char c = ' ';
        int sLen = 3;
        final int sEnd = s.length();

        // Scanning starts at index 3, past "f " and the first digit, and this loop runs over
        // blanks until the first '/' of the line.
        int i = sLen;
        for (; i < sEnd; ++i) {
            if (s.charAt(i) > c) {
                if (s.charAt(i) == '/') {
                    ix1 = i++;
                    break;
                }
            }
        }
        // The second slash is sought only up to the next blank, so it must belong to the same
        // vertex.
        for (; i < sEnd; ++i) {
            if (s.charAt(i) > c) {
                if (s.charAt(i) == '/') {
                    ix2 = i;
                    break;
                }
            } else {
                break;
            }
        }

        if (ix1 > 0) {
            if (ix2 < 0) {
                return Vertex.CT;
            } else {
                if (ix2 == (ix1 + 1)) {
                    return Vertex.CN;
                } else if (ix2 > (ix1 + 1)) {
                    return Vertex.CTN;
                } else {
                    throw new ImportException(
                            "ObjModelImporter : Can't determine vertex type for line >" + s + "<");
                }
            }
        }

        return Vertex.C;
    }

    /**
     * Joins lines continued with a trailing backslash into a single line.
     */
    private String multiToSingleLine(String line) throws IOException {

        // Joins lines ending in a backslash, ignoring trailing blanks: "f 1 2 \" followed by "3 4"
        // becomes "f 1 2  3 4". A backslash at index 0 is not taken as a continuation.
        String noLine = null;
        int ix = -1;
        int len = 0;
        final char blank = ' ';

        do {
            ix = -1;
            len = line.length() - 1;
            for (int i = len; i >= 0; --i) {
                if (line.charAt(i) > blank) {
                    if (line.charAt(i) == '\\') {
                        ix = i;
                    }
                    break; //for i loop
                } else {
                    continue; //for i loop
                }
            }

            if (ix > 0) {
                noLine = lReader.readLine();

                if ((noLine != null) && (noLine.length() > 0)) {
                    line = line.substring(0, ix) + ' ' + noLine;
                } else {
                    // A continuation at the end of input or followed by an empty line just loses
                    // the backslash.
                    line = line.substring(0, ix);
                }
            }

        } while (ix > 0);

        return line;
    }

    /**
     * Chooses the shape for the coming faces and then parses them. A new shape range opens when
     * the vertex layout differs or after a group or material change; an existing shape for the
     * same group, material and layout is reused, so its faces end up in one MeshView even when
     * they are spread over the file.
     */
    private String readFace(String line) throws IOException {

        final Vertex vertex = determineVertex(line);

        if (this.currVertex != vertex) {

            this.currVertex = vertex;

            this.isGrpMatVertChangeFace = true;
        }

        if (this.isGrpMatVertChangeFace) {
            // Only the first face of an import creates the NO_SMOOTH_GROUPS group, and only when
            // no "s" line set an id before it.
            if (this.isVeryFirstFace) {

                this.isVeryFirstFace = false;

                if (this.currSmGrId == NO_SMOOTH_GROUPS) { // no "s" statement before the first face

                    this.smGrs.put(NO_SMOOTH_GROUPS, new SmGr(NO_SMOOTH_GROUPS));
                }
            }

            // Allocated at the capacity of the coordinate index array, so the three index arrays
            // share positions and grow together.
            if ((this.currVertex.isN) && (this.normalIndsListFace == null)) {
                this.normalIndsListFace = new int[this.vertIndsListInfoFace.length];
            }

            if ((this.currVertex.isT) && (this.texIndsListFace == null)) {
                this.texIndsListFace = new int[this.vertIndsListInfoFace.length];
            }

            // Closes the previous shape's range at the current face count before switching shapes.
            if (this.currObjShapeFace != null) {
                this.currObjShapeFace.currRange.end = this.indCtsListInfoFace.size;
            }

            this.currObjShapeFace = null;

            ObjGroup objGrp = this.objGroupsFace.get(this.currGroupName);
            if (objGrp == null) {
                objGrp = new ObjGroup(this.currGroupName);
                this.objGroupsFace.put(this.currGroupName, objGrp);

            } else {
                final ObjShape shape = objGrp.getObjShapeFor(this.currMaterialName, this.currVertex);
                if (shape != null) {
                    this.currObjShapeFace = (ObjShapeFace) shape;
                }
            }

            if (this.currObjShapeFace == null) {
                this.currObjShapeFace = new ObjShapeFace(objGrp);
                this.currObjShapeFace.materialName = this.currMaterialName;
                this.currObjShapeFace.vertex = this.currVertex;

                this.currObjShapeFace.setupShape(this.currVertex.isN, this.currVertex.isT);

                objGrp.addShape(this.currMaterialName, this.currVertex, this.currObjShapeFace);
                this.objShapes.add(this.currObjShapeFace);
            }

            // Each switch into a shape adds a new range, starting at the next face number.
            this.currObjShapeFace.currRange = new Range();
            this.currObjShapeFace.currRange.start = this.indCtsListInfoFace.size;
            this.currObjShapeFace.faceIndsRanges.add(this.currObjShapeFace.currRange);
        }

        // Runs after the shape is chosen, because the normal state it updates depends on whether
        // the current shape has normals.
        if (this.isSmGrChanged) {
            smoothGroupChanged();
        }

        return readFaces(line);
    }

    /**
     * Closes the current smoothing range and opens one for currSmGrId at the current face count,
     * then updates the group's normal state: NULL becomes IS_NORMAL or NO_NORMAL from the current
     * shape, a group already seen with the other state becomes MIX_NORMAL, and MIX_NORMAL stays.
     * The same rules then merge the group's state into globalNormalState.
     */
    private void smoothGroupChanged() {

        this.isSmGrChanged = false;

        if (this.currSmGr != null) {
            this.currSmGr.currRange.end = this.indCtsListInfoFace.size;
        }

        // The id is present in smGrs: an "s" line adds it when it changes, and readFace adds
        // NO_SMOOTH_GROUPS before the first face.
        this.currSmGr = this.smGrs.get(this.currSmGrId);

        this.currSmGr.currRange = new Range();
        this.currSmGr.currRange.start = this.indCtsListInfoFace.size;
        this.currSmGr.faceIndsRanges.add(this.currSmGr.currRange);

        // A loop of one pass, used only so that break can leave the state update early.
        for (int i = 0; i < 1; ++i) {
            if (this.currSmGr.sgNormal == VS_N.NULL) {
                if (this.currObjShapeFace.isNormals) {
                    this.currSmGr.sgNormal = VS_N.IS_NORMAL;
                } else {
                    this.currSmGr.sgNormal = VS_N.NO_NORMAL;
                }
                break;  //out of for
            }

            final VS_N tmp = this.currSmGr.sgNormal;
            if (tmp == VS_N.MIX_NORMAL) {
                break;  //out of for
            }

            if (this.currObjShapeFace.isNormals) {
                if (tmp == VS_N.NO_NORMAL) {
                    this.currSmGr.sgNormal = VS_N.MIX_NORMAL;
                    break;  //out of for
                }
                break; //out of for
            }

            // no smoothgroup face normal
            if (tmp == VS_N.IS_NORMAL) {
                this.currSmGr.sgNormal = VS_N.MIX_NORMAL;
                break; //out of for
            }
        }

        if (this.globalNormalState == VS_N.NULL) {
            this.globalNormalState = this.currSmGr.sgNormal;
            return;
        }

        final VS_N tmp = this.globalNormalState;
        if (tmp == VS_N.MIX_NORMAL) {
            return;
        }

        if (this.currSmGr.sgNormal == VS_N.IS_NORMAL) {
            if (tmp == VS_N.NO_NORMAL) {
                this.globalNormalState = VS_N.MIX_NORMAL;
            }
        } else {
            if (tmp == VS_N.IS_NORMAL) {
                this.globalNormalState = VS_N.MIX_NORMAL;
            }
        }
    }

    /**
     * Reads consecutive "f" lines of the current vertex type, returns the first following line.
     */
    private String readFaces(String line) throws IOException {

        // Parses consecutive "f" lines of one vertex layout with hand-written integer parsing,
        // appending one entry per face vertex to the coordinate, texture and normal index arrays
        // at the same position and the face's vertex count to indCtsListFace.
        int currFaceIndsCt = 0;

        String faceLine = null;
        int size = 0;

        int currentChar = 2;
        int ix1 = 2;
        int ix2 = 2;
        int ix3 = 2;

        char ch0 = 32;

        final char blank = 32;
        int multTm = 1;
        boolean isContinue = false;

        do {
            currFaceIndsCt = 0;

            faceLine = multiToSingleLine(line);
            size = faceLine.length();
            currentChar = 2;

            try {
                if (this.currVertex == Vertex.CTN) {

                    while (currentChar < size) {

                        ix1 = 0;
                        ix2 = 0;
                        ix3 = 0;

                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 <= blank) {
                            ++currentChar;

                            continue;
                        }

                        // A leading '-' marks a relative index; multTm carries the sign to the end
                        // of the number and is reset to 1 there.
                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        // Digits are collected while the char is above '/', so the '/' after the
                        // number ends it.
                        while ((ch0 = faceLine.charAt(currentChar)) > '/') {

                            ix1 = (ix1 * 10) + (ch0 - '0');
                            ++currentChar;
                        }

                        if (multTm == -1) {
                            ix1 *= multTm;
                            multTm = 1;
                        }
                        // OBJ indices start at 1. A negative index counts back from the last
                        // vertex read so far: with 10 vertices (coordsSize 30), "-1" becomes -2
                        // and then -2 + 10 + 1 = 9, the last vertex.
                        ix1 = ix1 - 1;

                        if (ix1 < 0) {
                            ix1 = ix1 + (this.coordsSize / 3) + 1;
                        }

                        // Grows when fewer than six slots remain; increaseFaceVertexInds grows all
                        // three index arrays together.
                        if (this.vertIndsListInfoFace.size > (this.vertIndsListInfoFace.length - 6)) {
                            increaseFaceVertexInds();
                        }

                        this.coordIndsListFace[this.vertIndsListInfoFace.size] = ix1;

                        ++currentChar;
                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        while ((ch0 = faceLine.charAt(currentChar)) > '/') {

                            ix2 = (ix2 * 10) + (ch0 - '0');
                            ++currentChar;
                        }

                        if (multTm == -1) {
                            ix2 *= multTm;
                            multTm = 1;
                        }
                        ix2 = ix2 - 1;

                        if (ix2 < 0) {
                            // Texture tuples hold two floats, so the count of texture entries is
                            // texsSize / 2.
                            ix2 = ix2 + (this.texsSize / 2) + 1;
                        }
                        this.texIndsListFace[this.vertIndsListInfoFace.size] = ix2;

                        ++currentChar;
                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        while (currentChar < size) { //if there are exceeding blanks
                            if ((ch0 = faceLine.charAt(currentChar)) > blank) {

                                ix3 = (ix3 * 10) + (ch0 - '0');
                                ++currentChar;

                            } else {
                                break; // while loop
                            }
                        }

                        if (multTm == -1) {
                            ix3 *= multTm;
                            multTm = 1;
                        }
                        ix3 = ix3 - 1;

                        if (ix3 < 0) {
                            ix3 = ix3 + (this.normalsSize / 3) + 1;
                        }
                        this.normalIndsListFace[this.vertIndsListInfoFace.size] = ix3;

                        ++this.vertIndsListInfoFace.size;
                        ++currFaceIndsCt;

                        ++currentChar;
                    } // while loop

                } else if (this.currVertex == Vertex.CN) {

                    while (currentChar < size) {

                        ix1 = 0;
                        ix3 = 0;

                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 <= blank) {
                            ++currentChar;
                            continue;
                        }

                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        while ((ch0 = faceLine.charAt(currentChar)) > '/') {
                            ix1 = (ix1 * 10) + (ch0 - '0');
                            ++currentChar;
                        }

                        if (multTm == -1) {
                            ix1 *= multTm;
                            multTm = 1;
                        }
                        ix1 = ix1 - 1;

                        if (ix1 < 0) {
                            ix1 = ix1 + (this.coordsSize / 3) + 1;
                        }

                        if (this.vertIndsListInfoFace.size > (this.vertIndsListInfoFace.length - 6)) {
                            increaseFaceVertexInds();
                        }

                        this.coordIndsListFace[this.vertIndsListInfoFace.size] = ix1;

                        // Steps over the two adjacent slashes of the "c//n" form.
                        currentChar += 2; // skip "//"

                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        while (currentChar < size) {
                            if ((ch0 = faceLine.charAt(currentChar)) > blank) {
                                ix3 = (ix3 * 10) + (ch0 - '0');
                                ++currentChar;

                            } else {
                                break; // while loop
                            }
                        }

                        if (multTm == -1) {
                            ix3 *= multTm;
                            multTm = 1;
                        }
                        ix3 = ix3 - 1;

                        if (ix3 < 0) {
                            ix3 = ix3 + (this.normalsSize / 3) + 1;
                        }
                        this.normalIndsListFace[this.vertIndsListInfoFace.size] = ix3;

                        ++this.vertIndsListInfoFace.size;
                        ++currFaceIndsCt;

                        ++currentChar;
                    } // while loop

                } else if (this.currVertex == Vertex.CT) {

                    while (currentChar < size) {

                        ix1 = 0;
                        ix2 = 0;

                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 <= blank) {
                            ++currentChar;
                            continue;
                        }

                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        while ((ch0 = faceLine.charAt(currentChar)) > '/') {
                            ix1 = (ix1 * 10) + (ch0 - '0');
                            ++currentChar;
                        }

                        if (multTm == -1) {
                            ix1 *= multTm;
                            multTm = 1;
                        }
                        ix1 = ix1 - 1;

                        if (ix1 < 0) {
                            ix1 = ix1 + (this.coordsSize / 3) + 1;
                        }

                        if (this.vertIndsListInfoFace.size > (this.vertIndsListInfoFace.length - 6)) {
                            increaseFaceVertexInds();
                        }

                        this.coordIndsListFace[this.vertIndsListInfoFace.size] = ix1;

                        ++currentChar;
                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        while (currentChar < size) {
                            if ((ch0 = faceLine.charAt(currentChar)) > blank) {
                                ix2 = (ix2 * 10) + (ch0 - '0');
                                ++currentChar;

                            } else {
                                break; // while loop
                            }
                        }

                        if (multTm == -1) {
                            ix2 *= multTm;
                            multTm = 1;
                        }
                        ix2 = ix2 - 1;

                        if (ix2 < 0) {
                            ix2 = ix2 + (this.texsSize / 2) + 1;
                        }
                        this.texIndsListFace[this.vertIndsListInfoFace.size] = ix2;

                        ++this.vertIndsListInfoFace.size;
                        ++currFaceIndsCt;

                        ++currentChar;
                    } // while loop

                } else {
                    // only face coordinates
                    while (currentChar < size) {

                        ix1 = 0;

                        ch0 = faceLine.charAt(currentChar);

                        if (ch0 <= blank) {
                            ++currentChar;
                            continue;
                        }

                        if (ch0 == '-') {
                            multTm = -1;
                            ++currentChar;
                        }

                        while (currentChar < size) {
                            if ((ch0 = faceLine.charAt(currentChar)) > blank) {
                                ix1 = (ix1 * 10) + (ch0 - '0');
                                ++currentChar;

                            } else {
                                break; // while loop
                            }
                        }

                        if (multTm == -1) {
                            ix1 *= multTm;
                            multTm = 1;
                        }
                        ix1 = ix1 - 1;

                        if (ix1 < 0) {
                            ix1 = ix1 + (this.coordsSize / 3) + 1;
                        }

                        if (this.vertIndsListInfoFace.size > (this.vertIndsListInfoFace.length - 6)) {
                            increaseFaceVertexInds();
                        }

                        this.coordIndsListFace[this.vertIndsListInfoFace.size] = ix1;

                        ++this.vertIndsListInfoFace.size;
                        ++currFaceIndsCt;

                        ++currentChar;
                    } //while loop
                }

                // A face with fewer than three vertices is dropped: the vertex entries just
                // written are taken back and set to -1, and no count is stored, so face numbers
                // stay consecutive.
                if (currFaceIndsCt < 3) {
                    // degenerated face: discard its vertices

                    for (int i = 0; i < currFaceIndsCt; ++i) {
                        --this.vertIndsListInfoFace.size;
                        this.coordIndsListFace[this.vertIndsListInfoFace.size] = -1;
                        if (this.currVertex.isN) {
                            this.normalIndsListFace[this.vertIndsListInfoFace.size] = -1;
                        }
                        if (this.currVertex.isT) {
                            this.texIndsListFace[this.vertIndsListInfoFace.size] = -1;
                        }
                    }

                } else {

                    // The face count array grows by half when full, copying the used part.
                    if (this.indCtsListInfoFace.size == this.indCtsListInfoFace.length) {
                        final int[] tmpVValIds = this.indCtsListFace;

                        this.indCtsListInfoFace.length = (int) (this.indCtsListInfoFace.size * 1.5);
                        this.indCtsListFace = new int[this.indCtsListInfoFace.length];

                        System.arraycopy(tmpVValIds, 0, this.indCtsListFace, 0,
                                this.indCtsListInfoFace.size);
                    }

                    this.indCtsListFace[this.indCtsListInfoFace.size++] = currFaceIndsCt;
                }

                // Each line is read only after the previous face is complete, so a parse error
                // never leaves half a face stored.
                line = (faceLine = lReader.readLine());

                isContinue = (line == null) ? false : firstWordOf(line).equals("f");
                if (isContinue) {
                    // A face of another layout ends this run; the flag makes readFile's next
                    // readFace call choose or open a matching shape.
                    if (determineVertex(line) != this.currVertex) {
                        isContinue = false;

                        this.isGrpMatVertChangeFace = true;
                    }
                }

            } catch (NumberFormatException ex) {
                throw new ImportException("ObjModelImporter readFaces", ex);
            }

        } while (isContinue);

        return line;
    }

    /**
     * Grows the coordinate index array and whichever of the normal and texture index arrays exist
     * to one new length of 1.5 times the used size, so they stay aligned by position.
     */
    private void increaseFaceVertexInds() {

        final int vertIndsSize = this.vertIndsListInfoFace.size;

        int[] tmp = this.coordIndsListFace;

        this.vertIndsListInfoFace.length = (int) (this.vertIndsListInfoFace.size * 1.5);
        this.coordIndsListFace = new int[this.vertIndsListInfoFace.length];

        System.arraycopy(tmp, 0, this.coordIndsListFace, 0, vertIndsSize);

        if (this.normalIndsListFace != null) {
            tmp = this.normalIndsListFace;
            this.normalIndsListFace = new int[this.vertIndsListInfoFace.length];

            System.arraycopy(tmp, 0, this.normalIndsListFace, 0, vertIndsSize);
        }

        if (this.texIndsListFace != null) {
            tmp = this.texIndsListFace;
            this.texIndsListFace = new int[this.vertIndsListInfoFace.length];

            System.arraycopy(tmp, 0, this.texIndsListFace, 0, vertIndsSize);
        }
    }

    /**
     * Skips consecutive "l" lines.
     */
    private String readLLines(final String s) throws IOException {

        // The first "l" line is already consumed by the caller; this skips the following ones and
        // returns the first other line or null.
        String wl = null;
        while (((wl = (lReader.readLine())) != null)
                && (firstWordOf(wl).equals("l"))) ;
        return wl;
    }

    /**
     * Skips consecutive "p" lines.
     */
    private String readPoints(final String s) throws IOException {

        // Works like readLLines for "p" lines.
        String wp = null;

        while ((( wp = (lReader.readLine()) ) != null)
                && (firstWordOf(wp).equals("p"))) ;
        return wp;
    }

    /**
     * Returns the first token delimited by chars at or below ' ', or "" for null, empty or blank
     * input: "  vt 0.5" gives "vt".
     */
    String firstWordOf(final String line) {

        String word = "";
        if ((line == null) || (line.length() < 1)) {
            return word;
        }

        final char blank = 32;
        int word1StartIndex = -1;
        int word1EndIndex = -1;

        boolean isWord1EndReached = false;
        int indexSpace = 0;
        final int sEnd = line.length();

        try {
            while ((!isWord1EndReached) && (indexSpace < sEnd)) {
                if (line.charAt(indexSpace) > blank) {
                    word1StartIndex = indexSpace;

                    ++indexSpace;
                    while (indexSpace < sEnd) {
                        if (line.charAt(indexSpace) <= blank) {
                            word1EndIndex = indexSpace;
                            isWord1EndReached = true;
                            break; // inner while
                        }

                        ++indexSpace;
                    }
                } else {
                    ++indexSpace;
                }
            }

            // A token running to the end of the line leaves word1EndIndex at -1, so it is taken up
            // to the end.
            if (word1StartIndex > word1EndIndex) {
                word = line.substring(word1StartIndex);
            } else if (isWord1EndReached) {
                word = line.substring(word1StartIndex, word1EndIndex);
            }

            return word;

        } catch (NumberFormatException ex) {

            throw new ImportException("ObjModelImporter firstWordOf", ex);
        }
    }

    /**
     * Removes chars at or below ' ' from both ends, returning "" for null, empty or blank input.
     */
    String trimString(final String inStr) {
        String word = "";
        if ((inStr == null) || (inStr.length() < 1)) {
            return word;
        }

        final char blank = 32;
        int word1StartIndex = 0;
        int word1EndIndex = -1;

        boolean isWord1EndReached = false;
        int indexSpace = 0;
        final int sEnd = inStr.length();

        try {
            while (indexSpace < sEnd) {
                if (inStr.charAt(indexSpace) > blank) {
                    word1StartIndex = indexSpace;
                    break;
                }
                ++indexSpace;
            }

            indexSpace = sEnd - 1;
            while (indexSpace >= 0) {
                if (inStr.charAt(indexSpace) > blank) {
                    word1EndIndex = indexSpace + 1;
                    break;
                }
                --indexSpace;
            }

        } catch (NumberFormatException ex) {

            throw new ImportException("ObjModelImporter trimString", ex);
        }

        // An all-blank string leaves word1EndIndex at -1, so the empty result stays.
        if (word1EndIndex > word1StartIndex) {
            word = inStr.substring(word1StartIndex, word1EndIndex);
        }

        return word;
    }

    /**
     * Builds one MeshView per shape, keeping the order of objShapes, and indexes each by its
     * automatic id.
     */
    private void createShape3Ds() {

        // Sizes the shared lookup from the largest data array and marks every entry unmapped; each
        // compaction call grows it when its data needs more entries.
        int maxSize = Math.max(this.coordsSize, this.normalsSize);
        maxSize = Math.max(maxSize, this.texsSize) / 3;
        if ((this.vertsDone == null) || (this.vertsDone.length < maxSize)) {
            this.vertsDone = new int[maxSize];
        }
        this.resetInds = null;
        Arrays.fill(this.vertsDone, NO_SMOOTH_GROUPS);

        this.importedMeshViews = new MeshView[this.objShapes.size()];
        int ix = 0;

        ObjShape objShape = null;
        for (final Iterator<ObjShape> it = this.objShapes.iterator(); it.hasNext();) {
            objShape = it.next();

            final MeshView meshView = objShape.getMeshView();
            this.importedMeshViews[ix++] = meshView;

            // Shapes with the same id stay in the array, but in the map the later one replaces the
            // earlier one.
            this.namedMeshViews.put(meshView.getId(), meshView);
        }
    }

    /**
     * Builds a compacted array of the referenced unique triples and remaps the indices to it.
     */
    private float[] createRFTriplesAndInds(final float[] coords, final int size, final int[] coordInds) {

        // Reusing vertsDone across calls needs the entries of the previous call reset first; the
        // clone keeps the original indices before they are rewritten below.
        if (this.resetInds != null) {
            final int length = this.resetInds.length;
            for (int i = 0; i < length; ++i) {
                this.vertsDone[this.resetInds[i]] = NO_SMOOTH_GROUPS;
            }
        }
        this.resetInds = coordInds.clone();

        float tmpCoordX = 0.0F;
        float tmpCoordY = 0.0F;
        float tmpCoordZ = 0.0F;

        final HashMap<T3f, Integer> map = new HashMap<>();
        int vertIndex = -1;
        int nextVertIndex = 0;

        final int indsLen = coordInds.length;
        final int coordIndsLen = size / 3;
        if ((this.vertsDone == null) || (this.vertsDone.length < coordIndsLen)) {
            this.vertsDone = new int[coordIndsLen];
            Arrays.fill(this.vertsDone, NO_SMOOTH_GROUPS);
        }

        // Each original index is mapped once; equal triples from different original indices share
        // one compacted index. With indices [5, 7, 5] and distinct values, 5 maps to 0 and 7 to 1,
        // and the second 5 finds 0 in vertsDone, giving [0, 1, 0] and a new array of 6 floats.
        for (int i = 0; i < indsLen; ++i) {
            vertIndex = coordInds[i];

            if (this.vertsDone[vertIndex] == NO_SMOOTH_GROUPS) {

                tmpCoordX = coords[vertIndex * 3];
                tmpCoordY = coords[vertIndex * 3 + 1];
                tmpCoordZ = coords[vertIndex * 3 + 2];

                final T3f tr3f = new T3f(tmpCoordX, tmpCoordY, tmpCoordZ);

                final Integer index = map.get(tr3f);
                if (index == null) {
                    map.put(tr3f, nextVertIndex);

                    this.vertsDone[vertIndex] = nextVertIndex;

                    coordInds[i] = nextVertIndex;
                    ++nextVertIndex;

                } else {

                    this.vertsDone[vertIndex] = index.intValue();

                    coordInds[i] = index.intValue();
                }

            } else {
                coordInds[i] = this.vertsDone[vertIndex];
            }
        }

        // Entries are written by their map value, so the map's own iteration order has no effect
        // on the output order.
        final float[] coordsNew = new float[nextVertIndex * 3];

        for (final Map.Entry<T3f, Integer> entry : map.entrySet()) {
            final T3f tr3f = entry.getKey();
            final int indx = entry.getValue() * 3;
            coordsNew[indx] = tr3f.x;
            coordsNew[indx + 1] = tr3f.y;
            coordsNew[indx + 2] = tr3f.z;
        }

        return coordsNew;
    }

    /**
     * Builds a compacted array of the referenced unique tuples and remaps the indices to it.
     */
    private float[] createRFTuplesAndInds(final float[] tpf, final int size, final int[] indArray) {

        // Works like createRFTriplesAndInds for two-float tuples such as texture coordinates,
        // sharing the same vertsDone and resetInds.
        if (this.resetInds != null) {
            final int length = this.resetInds.length;
            for (int i = 0; i < length; ++i) {
                this.vertsDone[this.resetInds[i]] = NO_SMOOTH_GROUPS;
            }
        }
        this.resetInds = indArray.clone();

        final HashMap<Normalizer.Tuplef, Integer> map = new HashMap<>();
        int index = -1;
        int nextIndex = 0;

        final int indsLen = indArray.length;

        // Tuples hold two floats, so the number of original entries is size / 2.
        final int tpfLen = size / 2;
        if ((this.vertsDone == null) || (this.vertsDone.length < tpfLen)) {
            this.vertsDone = new int[tpfLen];
            Arrays.fill(this.vertsDone, NO_SMOOTH_GROUPS);
        }

        for (int i = 0; i < indsLen; ++i) {
            index = indArray[i];

            if (this.vertsDone[index] == NO_SMOOTH_GROUPS) {

                final Normalizer.Tuplef tpf2f = new Normalizer.Tuplef(tpf[index * 2], tpf[index * 2 + 1]);

                final Integer ttpIndex = map.get(tpf2f);
                if (ttpIndex == null) {
                    map.put(tpf2f, nextIndex);

                    this.vertsDone[index] = nextIndex;

                    indArray[i] = nextIndex;
                    ++nextIndex;

                } else {

                    this.vertsDone[index] = ttpIndex.intValue();

                    indArray[i] = ttpIndex.intValue();
                }

            } else {
                indArray[i] = this.vertsDone[index];
            }
        }

        final float[] tpfArray = new float[nextIndex * 2];

        for (final Map.Entry<Normalizer.Tuplef, Integer> entry : map.entrySet()) {
            final Normalizer.Tuplef tpf2f = entry.getKey();
            final int indx = entry.getValue() * 2;
            tpfArray[indx] = tpf2f.x;
            tpfArray[indx + 1] = tpf2f.y;
        }

        return tpfArray;
    }

    private abstract class ObjShape {

        /**
         * Provides the group name and the material and layout counts used for the automatic
         * MeshView id.
         */
        private final ObjGroup objGroup;

        /**
         * True for face shapes; passed to the material lookup.
         */
        boolean isFace = false;

        String materialName = null;

        boolean isNormals = false;

        boolean isTexCoords = false;

        Vertex vertex = Vertex.C;

        /**
         * Three indices per triangle, set by prepareArrays before prepare allocates the index
         * arrays.
         */
        int indexCount = 0;

        /**
         * The shape's range that is still open, closed by readFace or at the end of readFile.
         */
        Range currRange = null;

        /**
         * Compacted coordinate, normal and texture data built for this shape only; the global
         * lists stay unchanged.
         */
        float[] coords = null;

        float[] normals = null;

        float[] texCoords = null;

        /**
         * indices per triangle vertex
         */
        int[] coordInds = null;

        /**
         * Triangle-vertex indices into this shape's compacted arrays, set by prepare.
         */
        int[] normalInds = null;

        int[] texCoordInds = null;

        ObjShape(final ObjGroup objGrp) {
            this.objGroup = objGrp;
        }

        final void setupShape(final boolean hasNormals,
                final boolean hasTextures) {

            this.isNormals = hasNormals;

            this.isTexCoords = hasTextures;
        }

        final MeshView getMeshView() {

            // The mesh is built first, before the material is looked up.
            final Mesh mesh = getMesh();

            final boolean useCached = true;
            PhongMaterial jfxMat = materials.getMaterial(this.materialName, this.isFace, useCached);

            // A shape without texture coordinates cannot show maps, so a material with a bump,
            // diffuse or specular map is replaced by a copy without maps named material +
            // "_noMap".
            if ((!this.vertex.isT) && (jfxMat != null) && (//
                    (jfxMat.getBumpMap() != null)
                    || (jfxMat.getDiffuseMap() != null)
                    || (jfxMat.getSpecularMap() != null))) {

                PhongMaterial jfxNoMapMat = matNoTexMatMap.get(jfxMat);

                if (jfxNoMapMat == null) {

                    final String name = this.materialName + "_noMap";

                    jfxNoMapMat = materials.createNoTexMatFrom(jfxMat, name);

                    matNoTexMatMap.put(jfxMat, jfxNoMapMat);
                }

                jfxMat = jfxNoMapMat;
            }

            final MeshView meshView = new MeshView(mesh);

            if (jfxMat != null) {
                meshView.setMaterial(jfxMat);
            }

            // Id rules are in ObjGroup.getShapeNameFor; they run after all lines are read, so
            // material and layout counts are final.
            final String name = this.objGroup.getShapeNameFor(this);
            meshView.setId(name);

            return meshView;
        }

        abstract Mesh getMesh();

        /**
         * Negates the y and z coordinates.
         */
        void convertCoords() {

            // Negates y and z of each point, a 180-degree turn about the x axis: (1, 2, 0) becomes
            // (1, -2, 0), and zeros are left alone so no -0.0 appears.
            int index = 0;
            final int length = this.coords.length / 3;
            for (int i = 0; i < length; ++i) {
                //avoid -0.0
                ++index;
                if (this.coords[index] != 0) {
                    this.coords[index] = -this.coords[index];
                }
                //avoid -0.0
                ++index;
                if (this.coords[index] != 0) {
                    this.coords[index] = -this.coords[index];
                }
                ++index;
            }
        }

        void clear() {

            this.coords = null;

            this.normals = null;

            this.texCoords = null;

            this.coordInds = null;

            this.normalInds = null;

            this.texCoordInds = null;
        }
    }

    private final class ObjShapeFace extends ObjShape {

        /**
         * Set from whether any "s" statement changed the smoothing id during the import, not from
         * this shape's own faces.
         */
        private boolean isSmGrps = false;

        /**
         * faces
         */
        int[] smGrps = null;

        /**
         * Number of bit flags given out, or the largest id from the smoother when smoothing is
         * computed.
         */
        int maxSmGrpId = 0;

        /**
         * Stays true only while every face of the shape has exactly three vertices, which lets
         * prepare copy indices without fan splitting.
         */
        private boolean isTriangles = true;

        /**
         * Set to true in getMesh before prepare, so the indexed paths always run.
         */
        private boolean isDoIndexing = false;

        /**
         * True when GENERATE_NORMALS is set, or when there are no smoothing statements and the
         * shape has no normals.
         */
        private boolean isDoGenNormals = false;

        /**
         * Counted by prepareArrays as the sum of (vertices - 2) over the shape's faces.
         */
        private int triaCt = 0;

        /**
         * faces
         */
        private ArrayList<Range> faceIndsRanges = null;

        /**
         * A new shape starts with no ranges; readFace adds the first one right after creating it.
         */
        private ObjShapeFace(final ObjGroup objGrp) {
            super(objGrp);

            this.isFace = true;

            this.faceIndsRanges = new ArrayList<>();
        }

        /**
         * Also drops the shape's face ranges.
         */
        @Override
        void clear() {

            super.clear();

            if (this.faceIndsRanges != null) {
                this.faceIndsRanges.clear();

                this.faceIndsRanges = null;
            }
        }

        /**
         * Steps run in a fixed order: count triangles, set flags, build and compact data, reverse
         * winding if asked, turn coordinates, flip v to 1 - v, then fill a TriangleMesh with
         * point/texcoord index pairs and one smoothing value per triangle.
         */
        @Override
        Mesh getMesh() {

            prepareArrays();

            this.isDoIndexing = true;

            this.isSmGrps = (currSmGrId != NO_SMOOTH_GROUPS);
            this.isDoGenNormals = objOpts.contains(ObjImportOption.GENERATE_NORMALS)
                    || ((!this.isSmGrps) && (!this.isNormals));

            // One smoothing value per triangle, as TriangleMesh expects.
            this.smGrps = new int[this.triaCt];

            prepare();

            if (objOpts.contains(ObjImportOption.REVERSE_GEOMETRY)) {
                reverseFaces();
            }

            convertCoords();

            // After prepare, texCoords is either the compacted data or the single (0, 0) entry.
            final int tLength = this.texCoords.length;
            for (int i = 1; i < tLength; i += 2) {
                this.texCoords[i] = 1.0F - this.texCoords[i];
            }

            final TriangleMesh mesh = new TriangleMesh();

            mesh.getPoints().addAll(this.coords);

            mesh.getTexCoords().addAll(this.texCoords);

            // Two ints per triangle vertex (point index, texcoord index); without texture
            // coordinates every texcoord index is 0, pointing at the one (0, 0) entry.
            final int[] inds = new int[this.indexCount * 2];
            int indCount = 0;
            if (this.isTexCoords) {
                for (int i = 0; i < this.indexCount; ++i) {
                    inds[indCount++] = this.coordInds[i];
                    inds[indCount++] = this.texCoordInds[i];
                }
            } else {
                for (int i = 0; i < this.indexCount; ++i) {
                    inds[indCount++] = this.coordInds[i];
                    inds[indCount++] = 0;
                }
            }

            mesh.getFaces().addAll(inds);

            mesh.getFaceSmoothingGroups().addAll(this.smGrps);

            return mesh;
        }

        /**
         * Counts the triangles of all face ranges.
         */
        private void prepareArrays() {

            // A face of n vertices yields n - 2 fan triangles: faces of 3, 4 and 5 vertices give 1
            // + 2 + 3 = 6 triangles, an indexCount of 18, and isTriangles false.
            int faceIndexCount = 0;

            for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {
                final Range range = itr.next();
                for (int ix = range.start; ix < range.end; ++ix) {
                    faceIndexCount = indCtsListFace[ix];
                    this.triaCt += (faceIndexCount - 2);
                    this.isTriangles = this.isTriangles && (faceIndexCount == 3);
                }
            }

            this.indexCount = this.triaCt * 3;
        }

        /**
         * Triangulates the faces (as fans) and builds coordinates, normals, smoothing groups
         * and texture coordinates.
         */
        private void prepare() {

            // Faces are split as fans around their first vertex: (a, b, c, d, e) gives (a, b, c),
            // (a, c, d) and (a, d, e); coordinates, normals and texture indices use the same
            // pattern, so their positions match.
            int inIndex = 0;
            int outIndex = 0;
            int smGrpId = 0;
            int counter = 0;

            float[] rfCoords = null;

            if (this.isDoIndexing) {
                this.coordInds = new int[this.indexCount];

                if (this.isNormals || this.isDoGenNormals) {
                    this.normalInds = new int[this.indexCount];
                }

                if (this.isTexCoords) {
                    this.texCoordInds = new int[this.indexCount];
                }
            }

            Range range = null;
            if (this.isDoIndexing || this.isDoGenNormals) {
                if (this.isSmGrps) {
                    int faceType = -1;
                    int fvix0 = -1;

                    if (this.isTriangles) {

                        for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {
                            range = itr.next();
                            // Faces inside a range are stored one after another, so one start
                            // offset per range is enough and inIndex just keeps counting.
                            inIndex = startIndicesFace[range.start];

                            for (int sc = range.start; sc < range.end; ++sc) {

                                this.smGrps[outIndex++] = smGrpIdPerFace[sc];

                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                            }
                        }

                    } else {
                        for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {
                            range = itr.next();
                            inIndex = startIndicesFace[range.start];

                            for (int sc = range.start; sc < range.end; ++sc) {

                                faceType = indCtsListFace[sc];

                                smGrpId = smGrpIdPerFace[sc];

                                fvix0 = coordIndsListFace[inIndex++];

                                this.smGrps[outIndex++] = smGrpId;

                                this.coordInds[counter++] = fvix0;
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];

                                for (int i = 3; i < faceType; ++i) {

                                    this.smGrps[outIndex++] = smGrpId;

                                    this.coordInds[counter++] = fvix0;
                                    // inIndex - 1 is the last vertex of the previous triangle,
                                    // which becomes the middle vertex of the next one.
                                    this.coordInds[counter++] = coordIndsListFace[inIndex - 1];
                                    this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                }
                            }
                        }
                    }

                } else {
                    if (this.isTriangles) {

                        for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {

                            range = itr.next();
                            inIndex = startIndicesFace[range.start];

                            for (int sc = range.start; sc < range.end; ++sc) {

                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                            }
                        }

                    } else {
                        int faceType = -1;
                        int fvix0 = -1;

                        for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {

                            range = itr.next();
                            inIndex = startIndicesFace[range.start];

                            for (int sc = range.start; sc < range.end; ++sc) {

                                faceType = indCtsListFace[sc];

                                fvix0 = coordIndsListFace[inIndex++];

                                this.coordInds[counter++] = fvix0;
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                this.coordInds[counter++] = coordIndsListFace[inIndex++];

                                for (int i = 3; i < faceType; ++i) {
                                    this.coordInds[counter++] = fvix0;
                                    this.coordInds[counter++] = coordIndsListFace[inIndex - 1];
                                    this.coordInds[counter++] = coordIndsListFace[inIndex++];
                                }
                            }
                        }
                    }
                }

                // Replaces the global indices with indices into a compacted copy of only the
                // coordinates this shape uses.
                this.coords = createRFTriplesAndInds(coordsList, coordsSize, this.coordInds);
                if (this.isDoGenNormals) {
                    rfCoords = this.coords;
                }
            }

            counter = 0;
            if (this.isDoGenNormals) {
                final int[] faceInds = this.coordInds;
                // One zero entry per compacted vertex, passed to the Normalizer together with the
                // triangle indices.
                final int[] smoothGrps = new int[rfCoords.length / 3];

                final float[] faceNormals = normalizer.calcTriangleNormals(
                        rfCoords, faceInds, smoothGrps);

                final int[][] vertFaceInds = normalizer.vertexIndices(faceInds, smoothGrps);

                // Generated normals use the crease angle; the Normalizer also fills normalInds
                // when indexing is on.
                this.normals = normalizer.calcIndexedVertexNormals(creaseAngle, this.isDoIndexing,
                        faceNormals, faceInds, vertFaceInds, this.normalInds);

            } else if (this.isNormals && this.isDoIndexing) {

                counter = 0;
                if (this.isTriangles) {

                    for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {

                        range = itr.next();
                        inIndex = startIndicesFace[range.start];

                        for (int sc = range.start; sc < range.end; ++sc) {

                            this.normalInds[counter++] = normalIndsListFace[inIndex++];
                            this.normalInds[counter++] = normalIndsListFace[inIndex++];
                            this.normalInds[counter++] = normalIndsListFace[inIndex++];
                        }
                    }
                } else {
                    int faceType = -1;
                    int normalIndex = -1;

                    for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {

                        range = itr.next();
                        inIndex = startIndicesFace[range.start];

                        for (int sc = range.start; sc < range.end; ++sc) {

                            faceType = indCtsListFace[sc];

                            normalIndex = normalIndsListFace[inIndex++];

                            this.normalInds[counter++] = normalIndex;
                            this.normalInds[counter++] = normalIndsListFace[inIndex++];
                            this.normalInds[counter++] = normalIndsListFace[inIndex++];

                            for (int i = 3; i < faceType; ++i) {
                                this.normalInds[counter++] = normalIndex;
                                this.normalInds[counter++] = normalIndsListFace[inIndex - 1];
                                this.normalInds[counter++] = normalIndsListFace[inIndex++];
                            }
                        }
                    }
                }

                // Compacts the file's normals the same way as the coordinates, rewriting
                // normalInds.
                this.normals = createRFTriplesAndInds(normalsList, normalsSize, this.normalInds);
            }

            // Each distinct nonzero smoothing id becomes the next bit, in order of first
            // appearance: ids [3, 3, 7, 0, 3] become [1, 1, 2, 0, 1] and maxSmGrpId is 2; id 0
            // stays 0, meaning no smoothing.
            if ((this.isSmGrps) && (!this.isDoGenNormals)) {
                // map smoothing group ids to bit flags
                final int length = this.smGrps.length;

                final boolean[] used = new boolean[length];
                final int value = 0x1;
                int shift = 0;

                int key = -1;
                for (int i = 0; i < length; ++i) {
                    if (!used[i]) {
                        used[i] = true;
                        key = this.smGrps[i];
                        if (key != 0) {
                            final int bitFlag = (value << shift);
                            ++shift;
                            this.smGrps[i] = bitFlag;
                            for (int k = i + 1; k < length; ++k) {
                                if ((!used[k]) && (this.smGrps[k] == key)) {
                                    used[k] = true;
                                    this.smGrps[k] = bitFlag;
                                }
                            }
                        }
                    }
                }

                this.maxSmGrpId = shift;

            } else {

                // Without smoothing statements, or when normals are generated, MeshSmoother
                // derives the groups from the triangle indices and normal indices.
                this.maxSmGrpId = 0;

                final ArrayList<MeshSmoother.SmoothMesh> smoothMeshes = smoother.create(this.coordInds,
                        this.coords.length / 3, this.normalInds);

                MeshSmoother.SmoothMesh smoothMesh = null;

                ArrayList<Integer> indices = null;

                int smGrpId1 = 0;

                int smFInd = 0;

                for (final Iterator<MeshSmoother.SmoothMesh> itr = smoothMeshes.iterator(); itr.hasNext();) {

                    smoothMesh = itr.next();
                    indices = smoothMesh.getIndices();
                    smGrpId1 = smoothMesh.getSmGrId();
                    smFInd = 0;
                    int len = indices.size();
                    for (int i = 0; i < len; i += 3) {
                        // Every third entry divided by 3 gives the triangle that receives the
                        // smooth mesh's id.
                        smFInd = indices.get(i) / 3;
                        this.smGrps[smFInd] = smGrpId1;
                    }

                    smoothMesh.close();

                    if (smGrpId1 > this.maxSmGrpId) {
                        this.maxSmGrpId = smGrpId1;
                    }
                }

                smoothMeshes.clear();
                smoother.clear();
            }

            counter = 0;

            // Texture indices follow the same fan pattern as the coordinates and are then
            // compacted as two-float tuples.
            if (this.isTexCoords) {
                if (this.isDoIndexing) {
                    if (this.isTriangles) {

                        for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {

                            range = itr.next();
                            inIndex = startIndicesFace[range.start];

                            for (int sc = range.start; sc < range.end; ++sc) {

                                this.texCoordInds[counter++] = texIndsListFace[inIndex++];
                                this.texCoordInds[counter++] = texIndsListFace[inIndex++];
                                this.texCoordInds[counter++] = texIndsListFace[inIndex++];
                            }
                        }

                    } else {
                        int faceType = -1;
                        int fvix0 = -1;

                        for (final Iterator<Range> itr = this.faceIndsRanges.iterator(); itr.hasNext();) {

                            range = itr.next();
                            inIndex = startIndicesFace[range.start];

                            for (int sc = range.start; sc < range.end; ++sc) {

                                faceType = indCtsListFace[sc];

                                fvix0 = texIndsListFace[inIndex++];

                                this.texCoordInds[counter++] = fvix0;
                                this.texCoordInds[counter++] = texIndsListFace[inIndex++];
                                this.texCoordInds[counter++] = texIndsListFace[inIndex++];

                                for (int i = 3; i < faceType; ++i) {

                                    this.texCoordInds[counter++] = fvix0;
                                    this.texCoordInds[counter++] = texIndsListFace[inIndex - 1];
                                    this.texCoordInds[counter++] = texIndsListFace[inIndex++];
                                }
                            }
                        }
                    }
                }

                if (this.isDoIndexing) {
                    this.texCoords = createRFTuplesAndInds(texsList, texsSize, this.texCoordInds);
                }
            } else {
                // A single (0, 0) entry gives the index pairs a valid texture coordinate when the
                // file has none for this shape.
                this.texCoords = new float[2];
                texCoords[0] = 0.0F;
                texCoords[1] = 0.0F;
            }
        }

        /**
         * Swaps the second and third index of each triangle.
         */
        private void reverseFaces() {

            // Swaps the second and third index of each triangle, reversing its winding: (a, b, c)
            // becomes (a, c, b); texture indices are swapped the same way to stay aligned.
            final int np = 3;

            if (this.isDoIndexing) {
                final int length = this.coordInds.length;

                int tmpI = -1;

                final int add = np - 1;
                for (int i = 0; i < length; i += np) {

                    tmpI = this.coordInds[i + add];
                    this.coordInds[i + add] = this.coordInds[i + 1];
                    this.coordInds[i + 1] = tmpI;
                }

                if (this.isTexCoords) {
                    for (int i = 0; i < length; i += np) {

                        tmpI = this.texCoordInds[i + add];
                        this.texCoordInds[i + add] = this.texCoordInds[i + 1];
                        this.texCoordInds[i + 1] = tmpI;
                    }
                }
            }
        }
    }

    /**
     * Holds every shape of one group, keyed by material and then by vertex layout, so readFace can
     * find a shape again and ids can tell shapes apart.
     */
    private static final class ObjGroup {

        private final String groupName;

        /**
         * Rows are materials (key), Columns are Vertex types (key) to
         * ObjectShape
         */
        private final HashMap<String, EnumMap<Vertex, ObjShape>> matVertShapeMap = new HashMap<>();

        /**
         * Created by readFace on the first face after its group name appears.
         */
        private ObjGroup(final String groupName) {
            this.groupName = groupName;
        }

        /**
         * A later shape for the same material and layout would replace the stored one; readFace
         * adds one only after getObjShapeFor found none.
         */
        private void addShape(final String materialName, final Vertex vertex,
                final ObjShape shape) {

            EnumMap<Vertex, ObjShape> vertMap = matVertShapeMap.get(materialName);

            if (vertMap == null) {
                vertMap = new EnumMap<>(Vertex.class);
                matVertShapeMap.put(materialName, vertMap);
            }

            vertMap.put(vertex, shape);
        }

        /**
         * Returns null when this material or layout has no shape yet.
         */
        private ObjShape getObjShapeFor(final String materialName,
                final Vertex vertex) {

            ObjShape objShape = null;

            final EnumMap<Vertex, ObjShape> vertMap = matVertShapeMap.get(materialName);

            if (vertMap != null) {
                objShape = vertMap.get(vertex);
            }

            return objShape;
        }

        /**
         * Automatic MeshView id: the group name, plus "_" + material name if the group
         * has more than one material, plus "_" + vertex type extension if the material
         * has more than one vertex type.
         */
        private String getShapeNameFor(final ObjShape objShape) {

            // Group "body" with one material "wood" and one layout gives "body"; with a second
            // material it gives "body_wood"; when "wood" also has both a ct and a ctn shape, the
            // ctn one gets "body_wood_ctn".
            String id = this.groupName;

            final String mName = objShape.materialName;
            if (matVertShapeMap.size() > 1) {
                id = id + "_" + mName;
            }

            if (matVertShapeMap.get(mName).size() > 1) {
                id = id + "_" + objShape.vertex.ext;
            }

            return id;
        }

    }

    /**
     * Normal state of a smoothing group or of the whole import: unset, faces with normals, faces
     * without normals, or both.
     */
    private enum VS_N {

        NULL,
        IS_NORMAL,
        NO_NORMAL,
        MIX_NORMAL;
    }

    /**
     * Value key for compacting triples: equal x, y and z share one compacted index.
     */
    private static final class T3f {

        private final float x;

        private final float y;

        private final float z;

        /**
         * Stores -0.0 as 0.0.
         */
        private T3f(final float x, final float y, final float z) {

            // -0.0 == 0.0f is true, so both zeros are stored as +0.0; otherwise their different
            // raw bits would give different hash codes for equal values.
            if (x == 0.0f) {
                this.x = 0.0f;
            } else {
                this.x = x;
            }

            if (y == 0.0f) {
                this.y = 0.0f;
            } else {
                this.y = y;
            }

            if (z == 0.0f) {
                this.z = 0.0f;
            } else {
                this.z = z;
            }
        }

        /**
         * Compares components with !=, matching the raw bits that hashCode uses once -0.0 is
         * folded to +0.0.
         */
        @Override
        public boolean equals(final Object other) {

            final T3f that = (T3f) other;

            if ((this.x != that.x) || (this.y != that.y)
                    || (this.z != that.z)) {
                return false;
            }

            return true;
        }

        /**
         * Combines the raw bits with the usual factor 31 in a long, then folds the high half into
         * the low half.
         */
        @Override
        public int hashCode() {

            long hash = 1;

            hash = (hash * 31) + Float.floatToRawIntBits(this.x);
            hash = (hash * 31) + Float.floatToRawIntBits(this.y);
            hash = (hash * 31) + Float.floatToRawIntBits(this.z);

            return (int) (hash ^ (hash >> 32));
        }

        @Override
        public String toString() {

            return "(" + this.x + ", " + this.y + ", " + this.z + ")";
        }
    }

    /**
     * Face vertex layouts: coordinates only, with texture, with normal, or with both; ext is the
     * suffix used in MeshView ids.
     */
    private enum Vertex {

        C(false, false, "c"),
        CT(false, true, "ct"),
        CN(true, false, "cn"),
        CTN(true, true, "ctn");

        private boolean isN = false;

        private boolean isT = false;

        private String ext = "";

        Vertex(final boolean isNormal, final boolean isTexture, final String ext) {

            this.isN = isNormal;
            this.isT = isTexture;
            this.ext = ext;
        }
    }

    /**
     * length is the capacity of the paired int array and size the number of entries used.
     */
    private static final class ListInfo {

        private int length = 0;

        private int size = 0;

        private ListInfo(final int length, final int size) {
            super();

            this.length = length;
            this.size = size;
        }
    }

    /**
     * One smoothing group: its id, the ranges of face numbers that carry it, and the normal state
     * of those faces.
     */
    private static final class SmGr {

        private int id = Integer.MIN_VALUE;

        /**
         * faces
         */
        private ArrayList<Range> faceIndsRanges = null;

        private Range currRange = null;

        private VS_N sgNormal = VS_N.NULL;

        private SmGr(final int id) {
            super();

            this.id = id;

            this.faceIndsRanges = new ArrayList<>();
        }

        private void clear() {

            if (this.faceIndsRanges != null) {
                this.faceIndsRanges.clear();

                this.faceIndsRanges = null;
            }
        }
    }

    /**
     * Face numbers from start inclusive to end exclusive, indexing indCtsListFace and
     * startIndicesFace.
     */
    private static final class Range {

        private int start = 0;

        private int end = 0;
    }

    /**
     * Parts of a directory URL whose path ends with '/', used by getUrlForRelativePath to build
     * resource URLs.
     */
    static final class BaseURL {

        String protocol = null;

        String host = null;

        int port = -1;

        String path = null;

        private BaseURL() {
        }

        @Override
        public String toString() {

            return "protocol = " + protocol + //
                    ", host = " + host + //
                    ", port = " + port + //
                    ", path = " + path;
        }
    }
}
