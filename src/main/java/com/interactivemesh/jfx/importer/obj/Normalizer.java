package com.interactivemesh.jfx.importer.obj;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Generates triangle and vertex normals for ObjModelImporterImpl. Vertex normals average the
 * normals of the triangles at a point that lie within the crease angle.
 */
final class Normalizer {

    /**
     * Cosine tolerance, so that faces in one plane stay within a crease angle of 0.
     */
    private static final double EPSILON = 1.0E-6;

    /**
     * One unit normal per triangle, (v1 - v0) x (v2 - v0); a triangle without area gets (0, 0, 0).
     * smoothGrps is not used.
     */
    float[] calcTriangleNormals(final float[] coords, final int[] faceInds, final int[] smoothGrps) {

        final int triaCt = faceInds.length / 3;
        final float[] normals = new float[triaCt * 3];

        for (int t = 0; t < triaCt; ++t) {
            final int i0 = faceInds[t * 3] * 3;
            final int i1 = faceInds[t * 3 + 1] * 3;
            final int i2 = faceInds[t * 3 + 2] * 3;

            final double ax = coords[i1] - coords[i0];
            final double ay = coords[i1 + 1] - coords[i0 + 1];
            final double az = coords[i1 + 2] - coords[i0 + 2];

            final double bx = coords[i2] - coords[i0];
            final double by = coords[i2 + 1] - coords[i0 + 1];
            final double bz = coords[i2 + 2] - coords[i0 + 2];

            setNormalized(normals, t * 3, (ay * bz) - (az * by), (az * bx) - (ax * bz), (ax * by) - (ay * bx));
        }

        return normals;
    }

    /**
     * For each point index, the indices of the triangles that use it. smoothGrps is not used.
     */
    int[][] vertexIndices(final int[] faceInds, final int[] smoothGrps) {

        int pointCt = 0;
        for (final int ind : faceInds) {
            pointCt = Math.max(pointCt, ind + 1);
        }

        final int[] counts = new int[pointCt];
        for (final int ind : faceInds) {
            ++counts[ind];
        }

        final int[][] vertFaceInds = new int[pointCt][];
        for (int p = 0; p < pointCt; ++p) {
            vertFaceInds[p] = new int[counts[p]];
            counts[p] = 0;
        }

        for (int k = 0; k < faceInds.length; ++k) {
            final int p = faceInds[k];
            vertFaceInds[p][counts[p]++] = k / 3;
        }

        return vertFaceInds;
    }

    /**
     * One normal per triangle corner: the normalized sum of the normals of the triangles at the
     * corner's point whose angle to the corner's triangle is at most creaseAngle (radians).
     * With isIndexed equal normals are stored once and normalInds receives each corner's index,
     * otherwise the normals are returned per corner.
     */
    float[] calcIndexedVertexNormals(final double creaseAngle, final boolean isIndexed,
            final float[] faceNormals, final int[] faceInds, final int[][] vertFaceInds,
            final int[] normalInds) {

        final double minCos = Math.cos(creaseAngle) - EPSILON;
        final int length = faceInds.length;

        final float[] normals = new float[length * 3];
        int normalsCt = 0;

        final HashMap<List<Float>, Integer> indexMap = new HashMap<>();
        final float[] normal = new float[3];

        for (int k = 0; k < length; ++k) {
            final int t = (k / 3) * 3;

            double x = 0.0;
            double y = 0.0;
            double z = 0.0;

            for (final int other : vertFaceInds[faceInds[k]]) {
                final int o = other * 3;
                final double cos = (faceNormals[t] * faceNormals[o])
                        + (faceNormals[t + 1] * faceNormals[o + 1])
                        + (faceNormals[t + 2] * faceNormals[o + 2]);

                if ((o == t) || (cos >= minCos)) {
                    x += faceNormals[o];
                    y += faceNormals[o + 1];
                    z += faceNormals[o + 2];
                }
            }

            setNormalized(normal, 0, x, y, z);

            if (isIndexed) {
                final List<Float> key = Arrays.asList(normal[0], normal[1], normal[2]);
                Integer index = indexMap.get(key);
                if (index == null) {
                    index = normalsCt;
                    indexMap.put(key, index);
                    System.arraycopy(normal, 0, normals, normalsCt * 3, 3);
                    ++normalsCt;
                }
                normalInds[k] = index;

            } else {
                System.arraycopy(normal, 0, normals, k * 3, 3);
            }
        }

        return isIndexed ? Arrays.copyOf(normals, normalsCt * 3) : normals;
    }

    /**
     * Stores (x, y, z) scaled to unit length, or (0, 0, 0) for a zero vector; -0.0 as 0.0, so
     * that equal normals are equal keys.
     */
    private static void setNormalized(final float[] out, final int index,
            final double x, final double y, final double z) {

        final double len = Math.sqrt((x * x) + (y * y) + (z * z));
        final double scale = (len > 0.0) ? (1.0 / len) : 0.0;

        out[index] = (float) (x * scale) + 0.0f;
        out[index + 1] = (float) (y * scale) + 0.0f;
        out[index + 2] = (float) (z * scale) + 0.0f;
    }

    /**
     * Texture coordinate pair, equal and hashed by value. Stores -0.0 as 0.0.
     */
    static final class Tuplef {

        final float x;

        final float y;

        Tuplef(final float x, final float y) {
            this.x = x + 0.0f;
            this.y = y + 0.0f;
        }

        @Override
        public boolean equals(final Object other) {

            if (!(other instanceof Tuplef)) {
                return false;
            }

            final Tuplef that = (Tuplef) other;

            return (this.x == that.x) && (this.y == that.y);
        }

        @Override
        public int hashCode() {
            return (31 * Float.floatToIntBits(this.x)) + Float.floatToIntBits(this.y);
        }
    }
}
