/*
 * Tests ObjModelImporter end to end on OBJ and MTL files written into a temporary directory or
 * loaded from the test resources under /models. The tests cover reading from a File, a String
 * path, a file URL and a jar URL, as well as statement parsing and mesh naming by group, material
 * and vertex type. They also cover materials from several mtl files, texture maps, resource base
 * paths, options, clear and close, and error reporting. Each test reads through an importer and
 * then inspects getImport, getNamedMeshViews, getNamedMaterials or getImageFilePaths.
 */
package com.interactivemesh.jfx.importer.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.interactivemesh.jfx.TestFiles;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ObjModelImporterTest {

    /**
     * A quad with texture coordinates and a point that no face uses.
     */
    private static final String[] QUAD = {
        "v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0", "v 5 5 5",
        "vt 0 0", "vt 1 0", "vt 1 0.25", "vt 0 1",
        "f 1/1 2/2 3/3 4/4" };

    @TempDir
    Path dir;

    /**
     * Runs once before any test because creating JavaFX images needs a running toolkit.
     */
    @BeforeAll
    static void startToolkit() {
        TestFiles.startToolkit();
    }

    /**
     * Fails the test unless the import produced exactly one mesh view.
     */
    private static TriangleMesh onlyMesh(final ObjModelImporter importer) {
        final MeshView[] meshViews = importer.getImport();
        assertEquals(1, meshViews.length);
        return (TriangleMesh) meshViews[0].getMesh();
    }

    /**
     * Looks the file up on the test classpath; it returns null when the resource does not exist.
     */
    private static URL modelUrl(final String name) {
        return ObjModelImporterTest.class.getResource("/models/" + name);
    }

    @Test
    void readsModelFromFileStringAndUrl() throws Exception {
        final File file = TestFiles.write(this.dir, "quad.obj", QUAD);

        // read(String): relative to the working directory, with '\' for '/'
        final Path workDir = Files.createTempDirectory(Path.of("target"), "obj");
        TestFiles.write(workDir, "quad.obj", QUAD);
        final String relativePath = workDir.resolve("quad.obj").toString().replace('/', '\\');

        final File jar = this.dir.resolve("model.jar").toFile();
        // try-with-resources closes the zip, which finishes the archive before it is read through
        // the jar: URL.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("quad.obj"));
            zip.write(Files.readAllBytes(file.toPath()));
        }

        // Each pass uses a new importer and one of the four read variants; all four must give the
        // same mesh.
        for (int i = 0; i < 4; ++i) {
            final ObjModelImporter importer = new ObjModelImporter();
            if (i == 0) {
                importer.read(file);
            } else if (i == 1) {
                importer.read(relativePath);
            } else if (i == 2) {
                importer.read(file.toURI().toURL());
            } else {
                importer.read(new URL("jar:" + jar.toURI() + "!/quad.obj"));
            }

            // The unused fifth point is dropped, and vt 1 0.25 becomes (1, 0.75). Each face corner
            // holds a point index then a texture index, and quad 1 2 3 4 becomes triangles 0 1 2
            // and 0 2 3.
            final TriangleMesh mesh = onlyMesh(importer);
            // only the used points, y and z negated
            assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 1, -1, 0, 0, -1, 0}, mesh.getPoints().toArray(null));
            // v flipped
            assertArrayEquals(new float[] {0, 1, 1, 1, 1, 0.75F, 0, 0}, mesh.getTexCoords().toArray(null));
            // the quad as a triangle fan
            assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2, 0, 0, 2, 2, 3, 3}, mesh.getFaces().toArray(null));
        }
    }

    @Test
    void parsesObjStatements() throws Exception {
        final ObjModelImporter importer = new ObjModelImporter();
        // The file holds a comment, an o statement that names the mesh, and l and p statements
        // that add no faces. It also holds a face with negative indices counted back from the last
        // vertex, where -4 is the first of the four, continued onto the next line by the trailing
        // backslash.
        importer.read(TestFiles.write(this.dir, "statements.obj",
                "# comment", "v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0",
                "o first", "l 1 2", "l 2 3", "p 1",
                "f -4 -3 \\", "  -2 -1"));

        final MeshView meshView = importer.getImport()[0];
        assertEquals("first", meshView.getId());

        final TriangleMesh mesh = (TriangleMesh) meshView.getMesh();
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 1, -1, 0, 0, -1, 0}, mesh.getPoints().toArray(null));
        // one placeholder texture coordinate for faces without any
        assertEquals(2, mesh.getTexCoords().size());
        // Every corner points at texture coordinate 0, the placeholder.
        assertArrayEquals(new int[] {0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 3, 0}, mesh.getFaces().toArray(null));

        // The same importer is reused. A file with only a line element yields no mesh, so
        // getImport is null.
        importer.read(TestFiles.write(this.dir, "points.obj", "v 0 0 0", "v 1 0 0", "l 1 2"));
        assertNull(importer.getImport());
    }

    @Test
    void namesMeshesByGroupMaterialAndVertexType() throws Exception {
        // The mtl file sits in the same directory as the obj file that names it in mtllib.
        TestFiles.write(this.dir, "ab.mtl", "newmtl a", "Kd 1 0 0", "newmtl b", "Kd 0 1 0");
        final ObjModelImporter importer = new ObjModelImporter();
        importer.read(TestFiles.write(this.dir, "names.obj",
                "mtllib ab.mtl", "v 0 0 0", "v 1 0 0", "v 1 1 0", "vt 0 0", "vn 0 0 1",
                "g single", "usemtl a", "f 1 2 3",
                "g multi", "usemtl a", "f 1 2 3", "f 1/1 2/1 3/1",
                "usemtl b", "f 1//1 2//1 3//1"));

        final Map<String, MeshView> named = importer.getNamedMeshViews();
        // Group single, with one material and one vertex type, keeps the plain group name. Group
        // multi is split: the material a part with only points gets "_c", the one with texture
        // coordinates gets "_ct", and the material b part gets no vertex-type suffix.
        assertEquals(Set.of("single", "multi_a_c", "multi_a_ct", "multi_b"), named.keySet());
        assertEquals(Color.color(0, 1, 0), ((PhongMaterial) named.get("multi_b").getMaterial()).getDiffuseColor());
    }

    @Test
    void readsMaterialsFromSeveralMtlFiles() throws Exception {
        // Ns 0.5 is below 1 and becomes 0.5 x 128 = 64, while Ns 20 is kept as it stands.
        TestFiles.write(this.dir, "one.mtl", "newmtl red", "Kd 1 0 0", "Ks 0.5 0.5 0.5", "Ns 0.5");
        TestFiles.write(this.dir, "two.mtl", "newmtl blue", "Kd 0 0 1", "Ns 20");
        // One mtllib statement names both mtl files, and the materials from both are merged into
        // one map.
        final String[] lines = {"mtllib one.mtl two.mtl", "v 0 0 0", "v 1 0 0", "v 1 1 0",
            "g red", "usemtl red", "f 1 2 3", "g blue", "usemtl blue", "f 1 2 3"};

        final ObjModelImporter importer = new ObjModelImporter();
        importer.read(TestFiles.write(this.dir, "materials.obj", lines));

        final Map<String, PhongMaterial> materials = importer.getNamedMaterials();
        assertEquals(Set.of("red", "blue"), materials.keySet());

        final PhongMaterial red = materials.get("red");
        // assertSame shows that the mesh view holds the very material object from
        // getNamedMaterials.
        assertSame(red, importer.getNamedMeshViews().get("red").getMaterial());
        assertEquals(Color.color(1, 0, 0), red.getDiffuseColor());
        assertEquals(Color.color(0.5, 0.5, 0.5), red.getSpecularColor());
        // below 1: a fraction of 128
        assertEquals(64.0, red.getSpecularPower(), 1.0E-6);
        assertEquals(20.0, materials.get("blue").getSpecularPower(), 1.0E-6);

        // Index 8 is "usemtl blue"; it now names a material that no mtl file defines, which makes
        // read throw.
        lines[lines.length - 2] = "usemtl green";
        final File unknown = TestFiles.write(this.dir, "unknown.obj", lines);
        assertThrows(ImportException.class, () -> new ObjModelImporter().read(unknown));
    }

    @Test
    void loadsTextureMaps() throws Exception {
        final ObjModelImporter importer = new ObjModelImporter();
        // The test expects a png diffuse map read as a plain Image, plus specular and bump maps
        // decoded by ImageFactory as WritableImage.
        importer.read(modelUrl("textured.obj"));

        final Map<String, PhongMaterial> materials = importer.getNamedMaterials();
        final PhongMaterial boxmat = materials.get("boxmat");
        assertSame(boxmat, importer.getNamedMeshViews().get("box").getMaterial());

        final Image diffuse = boxmat.getDiffuseMap();
        assertFalse(diffuse instanceof WritableImage);
        assertEquals(2.0, diffuse.getWidth());
        // tga and tif through ImageFactory
        final WritableImage specular = assertInstanceOf(WritableImage.class, boxmat.getSpecularMap());
        assertEquals(0xFFFF0000, specular.getPixelReader().getArgb(0, 0));
        assertEquals(0xFF0000FF, specular.getPixelReader().getArgb(0, 1));
        final WritableImage bump = assertInstanceOf(WritableImage.class, boxmat.getBumpMap());
        assertEquals(0xFF00FF00, bump.getPixelReader().getArgb(1, 0));

        // Three map images are expected. The imported path is the text as written in the mtl file,
        // and the absolute path is the resolved URL.
        final Map<Image, FilePath> imagePaths = importer.getImageFilePaths();
        assertEquals(3, imagePaths.size());
        assertEquals("diffuse.png", imagePaths.get(diffuse).getImportedPath());
        assertEquals(modelUrl("diffuse.png"), imagePaths.get(diffuse).getAbsolutePath());

        // the lid has no texture coordinates: a copy without maps
        final PhongMaterial noMap = materials.get("boxmat_noMap");
        // A mesh without texture coordinates gets a "_noMap" copy of the material with the same
        // colour and no maps.
        assertSame(noMap, importer.getNamedMeshViews().get("lid_boxmat").getMaterial());
        assertEquals(boxmat.getDiffuseColor(), noMap.getDiffuseColor());
        assertNull(noMap.getDiffuseMap());
        assertNull(noMap.getSpecularMap());
        assertNull(noMap.getBumpMap());

        // With MAP_WRITABLEIMAGE, even the png diffuse map is expected to be a WritableImage; the
        // same importer is reused.
        importer.setOptions(ObjImportOption.MAP_WRITABLEIMAGE);
        importer.read(modelUrl("textured.obj"));
        assertInstanceOf(WritableImage.class, importer.getNamedMaterials().get("boxmat").getDiffuseMap());
    }

    @Test
    void resolvesResourcesAgainstTheBase() throws Exception {
        final Path resources = this.dir.resolve("resources");
        // The mtl and image live only under resources, apart from the obj's directory, so the
        // expected URL shows that both were resolved against the base.
        TestFiles.write(resources, "base.mtl", "newmtl mat", "Kd 0 0 1", "map_Kd images/diffuse.png");
        Files.createDirectories(resources.resolve("images"));
        Files.copy(Path.of(modelUrl("diffuse.png").toURI()), resources.resolve("images/diffuse.png"));
        final File obj = TestFiles.write(this.dir, "model/base.obj",
                "mtllib base.mtl", "v 0 0 0", "v 1 0 0", "v 1 1 0", "vt 0 0", "usemtl mat", "f 1/1 2/1 3/1");
        final String imageUrl = resources.resolve("images/diffuse.png").toUri().toURL().toString();

        final ObjModelImporter importer = new ObjModelImporter();
        // Setting the base path clears the base URL and the reverse, as the asserts on both
        // getters show.
        importer.setResourceBasePath(resources.toString());
        assertEquals(resources.toString(), importer.getResourceBasePath());
        assertNull(importer.getResourceBaseUrl());
        importer.read(obj);
        assertEquals(imageUrl, importer.getImageFilePaths().values().iterator().next().getAbsolutePath().toString());

        importer.setResourceBaseUrl(resources.toUri().toURL());
        assertEquals(resources.toUri().toURL(), importer.getResourceBaseUrl());
        assertNull(importer.getResourceBasePath());
        importer.read(obj);
        assertEquals(imageUrl, importer.getImageFilePaths().values().iterator().next().getAbsolutePath().toString());
    }

    @Test
    void checksAndAppliesOptions() throws Exception {
        final ObjModelImporter importer = new ObjModelImporter();
        // The default option set is {NONE}.
        assertEquals(EnumSet.of(ObjImportOption.NONE), importer.getOptions());

        importer.setOptions(ObjImportOption.REVERSE_GEOMETRY);
        // getOptions must return a copy: adding to it leaves the importer's options unchanged.
        importer.getOptions().add(ObjImportOption.GENERATE_NORMALS);
        assertEquals(EnumSet.of(ObjImportOption.REVERSE_GEOMETRY), importer.getOptions());

        importer.read(TestFiles.write(this.dir, "triangle.obj", "v 0 0 0", "v 1 0 0", "v 1 1 0", "f 1 2 3"));
        // REVERSE_GEOMETRY reverses the corner order, so f 1 2 3 gives points 0, 2, 1.
        assertArrayEquals(new int[] {0, 0, 2, 0, 1, 0}, onlyMesh(importer).getFaces().toArray(null));

        // NONE combined with another option, an empty argument list and an empty set are all
        // rejected, and each rejection leaves the earlier options in place.
        assertThrows(IllegalArgumentException.class,
                () -> importer.setOptions(ObjImportOption.NONE, ObjImportOption.GENERATE_NORMALS));
        assertThrows(IllegalArgumentException.class, () -> importer.setOptions());
        assertThrows(IllegalArgumentException.class,
                () -> importer.setOptions(EnumSet.of(ObjImportOption.NONE, ObjImportOption.REVERSE_GEOMETRY)));
        assertThrows(IllegalArgumentException.class,
                () -> importer.setOptions(EnumSet.noneOf(ObjImportOption.class)));
        assertEquals(EnumSet.of(ObjImportOption.REVERSE_GEOMETRY), importer.getOptions());
    }

    @Test
    void clearsAndCloses() throws Exception {
        final ObjModelImporter importer = new ObjModelImporter();
        importer.read(modelUrl("textured.obj"));
        // clear nulls all four results, and a later read must match a fresh importer exactly.
        importer.clear();
        assertNull(importer.getImport());
        assertNull(importer.getNamedMeshViews());
        assertNull(importer.getNamedMaterials());
        assertNull(importer.getImageFilePaths());

        final File quad = TestFiles.write(this.dir, "quad.obj", QUAD);
        importer.read(quad);
        final ObjModelImporter fresh = new ObjModelImporter();
        fresh.read(quad);
        assertArrayEquals(onlyMesh(fresh).getPoints().toArray(null), onlyMesh(importer).getPoints().toArray(null));
        assertArrayEquals(onlyMesh(fresh).getTexCoords().toArray(null), onlyMesh(importer).getTexCoords().toArray(null));
        assertArrayEquals(onlyMesh(fresh).getFaces().toArray(null), onlyMesh(importer).getFaces().toArray(null));

        // After close, the importer can no longer read.
        importer.close();
        assertThrows(ImportException.class, () -> importer.read(quad));
    }

    @Test
    void reportsBadInput() throws Exception {
        final ObjModelImporter importer = new ObjModelImporter();

        // assertMessage checks only that the reason is a substring of the exception message.
        assertMessage("file is null", () -> importer.read((File) null));
        assertMessage("doesn't exist", () -> importer.read(this.dir.resolve("missing.obj").toFile()));
        assertMessage("is directory", () -> importer.read(this.dir.toFile()));
        // An empty file name is reported with the same text as a null one.
        assertMessage("fileName is null", () -> importer.read(""));
        assertMessage("Group name is missing",
                () -> importer.read(TestFiles.write(this.dir, "g.obj", "v 0 0 0", "g")));
        assertMessage("Material name is missing",
                () -> importer.read(TestFiles.write(this.dir, "usemtl.obj", "v 0 0 0", "usemtl ")));
        final ImportException ex = assertThrows(ImportException.class,
                () -> importer.read(TestFiles.write(this.dir, "v.obj", "v 0 x 0")));
        assertInstanceOf(NumberFormatException.class, ex.getCause());

        // a missing mtl file is reported and the import goes on
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is redirected to capture the warning and is restored in finally, so later
        // tests still print to the console even if read throws.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            importer.read(TestFiles.write(this.dir, "nomtl.obj", "mtllib missing.mtl", "v 0 0 0", "v 1 0 0", "v 1 1 0", "f 1 2 3"));
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("mtl-file not found"));
        assertNotNull(importer.getImport());
    }

    /**
     * The full message is passed as the failure text, so a mismatch shows what was actually
     * reported.
     */
    private static void assertMessage(final String reason, final Executable read) {
        final ImportException ex = assertThrows(ImportException.class, read);
        assertTrue(ex.getMessage().contains(reason), ex.getMessage());
    }
}
