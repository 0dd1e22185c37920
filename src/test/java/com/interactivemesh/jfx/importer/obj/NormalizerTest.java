/*
 * Checks Normalizer's crease-angle smoothing and its handling of a triangle without area.
 * normalIndices chains calcTriangleNormals, vertexIndices and indexed calcIndexedVertexNormals,
 * fails on any NaN, and returns each corner's normal index. Two corners with equal indices share
 * one stored normal.
 */
package com.interactivemesh.jfx.importer.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class NormalizerTest {

    private final Normalizer normalizer = new Normalizer();

    /**
     * Normal indices of the corners of the given triangles at the given crease angle (degrees).
     */
    private int[] normalIndices(final float[] coords, final int[] faceInds, final double creaseAngle) {
        // All zeros and only sized to fit the calls.
        final int[] smoothGrps = new int[coords.length / 3];
        final float[] faceNormals = this.normalizer.calcTriangleNormals(coords, faceInds, smoothGrps);
        final int[] normalInds = new int[faceInds.length];
        final float[] normals = this.normalizer.calcIndexedVertexNormals(Math.toRadians(creaseAngle), true,
                faceNormals, faceInds, this.normalizer.vertexIndices(faceInds, smoothGrps), normalInds);
        for (final float value : normals) {
            assertFalse(Float.isNaN(value));
        }
        return normalInds;
    }

    @Test
    void smoothsOnlyWithinTheCreaseAngle() {
        // two triangles on the edge from point 0 to point 1, 60 degrees apart
        final float s = (float) Math.sin(Math.toRadians(60));
        // The triangle 0, 2, 1 has normal (0, 0, 1). The triangle 0, 1, 3 has normal (s, 0, 0.5)
        // with s = sin 60°, so the cosine between them is 0.5, an angle of 60°.
        final float[] coords = {0, 0, 0, 0, 1, 0, 1, 0, 0, -0.5F, 0, s};
        final int[] faceInds = {0, 2, 1, 0, 1, 3};

        // At 59° the threshold is about cos 59° = 0.515, above 0.5, so the normals stay apart. At
        // 61° it is about 0.485, so they are summed. Corners 0 and 3 are point 0, and corners 2
        // and 4 are point 1.
        final int[] at59 = normalIndices(coords, faceInds, 59);
        assertNotEquals(at59[0], at59[3]);
        assertNotEquals(at59[2], at59[4]);

        final int[] at61 = normalIndices(coords, faceInds, 61);
        assertEquals(at61[0], at61[3]);
        assertEquals(at61[2], at61[4]);
        // the corners off the shared edge keep their own normals
        assertNotEquals(at61[1], at61[5]);
        // Corner 1 (point 2) lies only in the first triangle and keeps (0, 0, 1), while corner 0
        // averages both triangles.
        assertNotEquals(at61[0], at61[1]);
    }

    @Test
    void givesTriangleWithoutAreaZeroNormal() {
        // Points 0, 1 and 2 lie on the x axis, so the first triangle has no area. The second has
        // (0, 1, 0) x (1, 0, 0) = (0, 0, -1).
        final float[] coords = {0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 1, 0};
        final int[] faceInds = {0, 1, 2, 0, 3, 1};

        final float[] faceNormals = this.normalizer.calcTriangleNormals(coords, faceInds, new int[4]);
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, -1}, faceNormals);

        // At 180° every triangle at a point is summed. Point 2 lies only in the zero-normal
        // triangle, so its sum is the zero vector, and normalIndices checks that normalizing it
        // gives no NaN.
        normalIndices(coords, faceInds, 180);
    }
}
