/*
 * Tests that importing an OBJ file yields per-triangle smoothing masks. Explicit "s" groups map to
 * bits. A crease angle generates groups when no "s" line is given, or when GENERATE_NORMALS is
 * set. Faces that share normal indices are smoothed together. Each test writes a file into the
 * temp directory, imports it with a fresh importer and compares the mask array of the first mesh.
 */
package com.interactivemesh.jfx.importer.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.interactivemesh.jfx.TestFiles;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmoothingTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        TestFiles.startToolkit();
    }

    /**
     * Returns one mask per triangle, so the six-quad cube gives twelve entries, and side n owns
     * entries 2n and 2n+1.
     */
    private static int[] smoothingGroups(final File obj, final double creaseAngle, final ObjImportOption... options) {
        final ObjModelImporter importer = new ObjModelImporter();
        importer.setCreaseAngle(creaseAngle);
        // Without arguments the importer keeps its default options.
        if (options.length > 0) {
            importer.setOptions(options);
        }
        importer.read(obj);
        return ((TriangleMesh) importer.getImport()[0].getMesh()).getFaceSmoothingGroups().toArray(null);
    }

    /**
     * A cube of six quads with texture coordinates and no normals, after the given lines.
     */
    private File cube(final String... before) throws Exception {
        final List<String> lines = new ArrayList<>(Arrays.asList(before));
        // The geometry follows the caller's lines, so a line such as "s 1" applies to every face.
        lines.addAll(List.of("v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0", "v 0 0 1", "v 1 0 1", "v 1 1 1", "v 0 1 1",
                "vt 0 0", "vt 1 0", "vt 1 1", "vt 0 1",
                "f 1/1 4/2 3/3 2/4", "f 5/1 6/2 7/3 8/4", "f 1/1 2/2 6/3 5/4",
                "f 2/1 3/2 7/3 6/4", "f 3/1 4/2 8/3 7/4", "f 4/1 1/2 5/3 8/4"));
        return TestFiles.write(this.dir, "cube.obj", lines.toArray(new String[0]));
    }

    /**
     * Each side (two triangles) is smooth in itself, and sides that meet share no bit.
     */
    private static void assertFlatSides(final int[] groups) {
        // sides 0 and 1, 2 and 4, 3 and 5 are opposite
        final int[] opposite = {1, 0, 4, 5, 2, 3};
        // Opposite sides never touch, so they may share a bit. Only adjacent sides must have
        // disjoint masks.
        for (int side = 0; side < 6; ++side) {
            assertNotEquals(0, groups[side * 2]);
            assertEquals(groups[side * 2], groups[side * 2 + 1]);
            for (int other = 0; other < 6; ++other) {
                if ((other != side) && (other != opposite[side])) {
                    assertEquals(0, groups[side * 2] & groups[other * 2], "sides " + side + " and " + other);
                }
            }
        }
    }

    @Test
    void givesEachSmoothingGroupOwnBit() throws Exception {
        final File obj = TestFiles.write(this.dir, "s.obj",
                "v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0",
                "s 5", "f 1 2 3", "s 3", "f 1 3 4", "s 5", "f 1 2 4", "s off", "f 2 3 4", "s 0", "f 1 2 3");

        // The first group seen gets bit 1 and the next new group bit 2. So "s 5" gives 1, "s 3"
        // gives 2, and "s 5" again reuses 1. "s off" and "s 0" both give 0.
        assertArrayEquals(new int[] {1, 2, 1, 0, 0}, smoothingGroups(obj, 45));
    }

    @Test
    void generatesSmoothingFromCreaseAngle() throws Exception {
        // The cube's edges fold by 90 degrees. With a 45 degree limit every edge is a crease,
        // while with 100 no edge is, so all faces share one nonzero mask.
        assertFlatSides(smoothingGroups(cube(), 45));

        final int[] groups = smoothingGroups(cube(), 100);
        assertNotEquals(0, groups[0]);
        for (final int group : groups) {
            assertEquals(groups[0], group);
        }

        // GENERATE_NORMALS ignores the s line, which would smooth the whole cube
        assertFlatSides(smoothingGroups(cube("s 1"), 45, ObjImportOption.GENERATE_NORMALS));
    }

    @Test
    void smoothsFacesThatShareNormalIndices() throws Exception {
        final String[] points = {"v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0", "v 1 0 1", "v 1 1 1",
            "vn 0 0 1", "vn 1 0 0", "vn 0.7 0 0.7"};

        final List<String> shared = new ArrayList<>(List.of(points));
        // Vertices 2 and 3 carry normal 3 in both faces. The masks must overlap even though the
        // faces meet at 90 degrees, beyond the 45 degree limit.
        shared.addAll(List.of("f 1//1 2//3 3//3 4//1", "f 2//3 5//2 6//2 3//3"));
        final int[] together = smoothingGroups(TestFiles.write(this.dir, "shared.obj", shared.toArray(new String[0])), 45);
        assertNotEquals(0, together[0] & together[2]);

        final List<String> apart = new ArrayList<>(List.of(points));
        // Here each face has its own normal index, so only the angle decides, and the 90 degree
        // fold keeps the faces apart.
        apart.addAll(List.of("f 1//1 2//1 3//1 4//1", "f 2//2 5//2 6//2 3//2"));
        final int[] separate = smoothingGroups(TestFiles.write(this.dir, "apart.obj", apart.toArray(new String[0])), 45);
        assertEquals(separate[0], separate[1]);
        assertTrue((separate[0] != 0) && (separate[2] != 0));
        assertEquals(0, separate[0] & separate[2]);
    }
}
