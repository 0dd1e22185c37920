package com.interactivemesh.jfx.importer.obj;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splits triangles into smooth meshes for ObjModelImporterImpl: two triangles belong to one
 * smooth mesh when they share a corner with the same point and the same normal index, and so on
 * transitively. Each smooth mesh gets the lowest smoothing group bit that no smooth mesh touching
 * it at a point has.
 */
final class MeshSmoother {

    /**
     * per triangle: the triangle it is joined to, itself for the first of a smooth mesh
     */
    private int[] parents = null;

    /**
     * per point: the bits of the smooth meshes at that point
     */
    private int[] pointBits = null;

    /**
     * coordInds holds three point indices a triangle, normalInds runs parallel to it, coordCount
     * is the number of points.
     */
    ArrayList<SmoothMesh> create(final int[] coordInds, final int coordCount, final int[] normalInds) {

        final int triaCt = coordInds.length / 3;

        this.parents = new int[triaCt];
        for (int t = 0; t < triaCt; ++t) {
            this.parents[t] = t;
        }

        // first triangle seen per pair of point and normal index
        final HashMap<Long, Integer> cornerTrias = new HashMap<>();
        for (int k = 0; k < coordInds.length; ++k) {
            final long key = ((long) normalInds[k] * coordCount) + coordInds[k];
            final Integer tria = cornerTrias.putIfAbsent(key, k / 3);
            if (tria != null) {
                join(tria, k / 3);
            }
        }

        final ArrayList<SmoothMesh> smoothMeshes = new ArrayList<>();
        final SmoothMesh[] meshOfRoot = new SmoothMesh[triaCt];

        for (int t = 0; t < triaCt; ++t) {
            final int root = findRoot(t);
            if (meshOfRoot[root] == null) {
                meshOfRoot[root] = new SmoothMesh();
                smoothMeshes.add(meshOfRoot[root]);
            }
            meshOfRoot[root].indices.add(t * 3);
            meshOfRoot[root].indices.add(t * 3 + 1);
            meshOfRoot[root].indices.add(t * 3 + 2);
        }

        this.pointBits = new int[coordCount];
        for (final SmoothMesh smoothMesh : smoothMeshes) {
            int usedBits = 0;
            for (final int k : smoothMesh.indices) {
                usedBits |= this.pointBits[coordInds[k]];
            }

            // 0 when all 32 bits are taken
            smoothMesh.smGrId = Integer.lowestOneBit(~usedBits);

            for (final int k : smoothMesh.indices) {
                this.pointBits[coordInds[k]] |= smoothMesh.smGrId;
            }
        }

        return smoothMeshes;
    }

    void clear() {
        this.parents = null;
        this.pointBits = null;
    }

    void close() {
        clear();
    }

    private void join(final int tria1, final int tria2) {

        final int root1 = findRoot(tria1);
        final int root2 = findRoot(tria2);

        if (root1 < root2) {
            this.parents[root2] = root1;
        } else {
            this.parents[root1] = root2;
        }
    }

    private int findRoot(int tria) {

        while (this.parents[tria] != tria) {
            this.parents[tria] = this.parents[this.parents[tria]];
            tria = this.parents[tria];
        }

        return tria;
    }

    static final class SmoothMesh {

        /**
         * positions in coordInds, three a triangle
         */
        private ArrayList<Integer> indices = new ArrayList<>();

        private int smGrId = 0;

        ArrayList<Integer> getIndices() {
            return this.indices;
        }

        int getSmGrId() {
            return this.smGrId;
        }

        void close() {
            this.indices = null;
        }
    }
}
