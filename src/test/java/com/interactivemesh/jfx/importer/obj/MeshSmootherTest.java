package com.interactivemesh.jfx.importer.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MeshSmootherTest {

    @Test
    void joinsTrianglesTransitively() {
        // 0 and 1 share point 2, 1 and 2 share point 4, with the same normal index;
        // 3 meets 2 at point 6 with another normal index
        final int[] coordInds = {0, 1, 2, 2, 3, 4, 4, 5, 6, 6, 7, 8};
        final int[] normalInds = {0, 0, 1, 1, 0, 2, 2, 0, 3, 4, 0, 0};

        final ArrayList<MeshSmoother.SmoothMesh> meshes = new MeshSmoother().create(coordInds, 9, normalInds);

        assertEquals(2, meshes.size());
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8), meshes.get(0).getIndices());
        assertEquals(List.of(9, 10, 11), meshes.get(1).getIndices());
        assertEquals(1, meshes.get(0).getSmGrId());
        assertEquals(2, meshes.get(1).getSmGrId());
    }

    @Test
    void choosesLowestBitFreeAtTouchingMeshes() {
        // 33 triangles meet at point 0, each with its own normal; one more stands apart
        final int[] coordInds = new int[34 * 3];
        final int[] normalInds = new int[34 * 3];
        for (int t = 0; t < 33; ++t) {
            coordInds[t * 3 + 1] = t * 2 + 1;
            coordInds[t * 3 + 2] = t * 2 + 2;
            normalInds[t * 3] = t;
        }
        coordInds[99] = 67;
        coordInds[100] = 68;
        coordInds[101] = 69;

        final ArrayList<MeshSmoother.SmoothMesh> meshes = new MeshSmoother().create(coordInds, 70, normalInds);

        assertEquals(34, meshes.size());
        for (int t = 0; t < 32; ++t) {
            assertEquals(1 << t, meshes.get(t).getSmGrId());
        }
        // all 32 bits taken at point 0
        assertEquals(0, meshes.get(32).getSmGrId());
        assertEquals(1, meshes.get(33).getSmGrId());
    }
}
