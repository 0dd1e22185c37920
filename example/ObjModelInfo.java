/*
 * Reads the OBJ model named by the first command-line argument with ObjModelImporter and prints
 * what it produced. For each mesh it prints the id, the counts of points, texture coordinates and
 * triangles, the distinct smoothing groups and the diffuse colour. It then prints the names of the
 * named materials, and for each image its size and its imported and absolute paths. The JavaFX
 * toolkit is started before anything is read, and the finally block closes the importer and exits
 * the toolkit even when reading throws.
 */
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.obj.ObjModelImporter;

import java.util.Map;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * Imports the OBJ file named by the first argument and prints its meshes, materials and images.
 */
public class ObjModelInfo {

    /**
     * A missing first argument throws ArrayIndexOutOfBoundsException inside the try block, so the
     * importer is still closed and the toolkit still exits.
     */
    public static void main(String[] args) {
        // JavaFX Images need a running toolkit
        Platform.startup(() -> { });

        final ObjModelImporter importer = new ObjModelImporter();
        try {
            importer.read(args[0]);

            final MeshView[] meshViews = importer.getImport();
            // getImport can return null, for example for a file whose only elements are lines, so
            // the loop is skipped rather than failing.
            if (meshViews != null) {
                for (final MeshView meshView : meshViews) {
                    final TriangleMesh mesh = (TriangleMesh) meshView.getMesh();
                    final TreeSet<Integer> smoothingGroups = new TreeSet<>();
                    // The TreeSet drops repeated group values and sorts the rest, so each group is
                    // printed once in ascending order.
                    for (final int group : mesh.getFaceSmoothingGroups().toArray(null)) {
                        smoothingGroups.add(group);
                    }
                    // The cast assumes every material is a PhongMaterial; a mesh without a
                    // material prints null as its diffuse colour.
                    final PhongMaterial material = (PhongMaterial) meshView.getMaterial();
                    // The counts divide the flat arrays by their stride: 3 floats a point, 2
                    // floats a texture coordinate and 6 ints a triangle (point and texture index
                    // per corner). For example, 12 floats give 4 points and 12 face ints give 2
                    // triangles.
                    System.out.println("mesh " + meshView.getId()
                            + ": points " + (mesh.getPoints().size() / 3)
                            + ", texture coordinates " + (mesh.getTexCoords().size() / 2)
                            + ", triangles " + (mesh.getFaces().size() / 6)
                            + ", smoothing groups " + smoothingGroups
                            + ", diffuse color " + ((material != null) ? material.getDiffuseColor() : null));
                }
            }

            final Map<String, PhongMaterial> materials = importer.getNamedMaterials();
            if (materials != null) {
                for (final String name : materials.keySet()) {
                    System.out.println("material " + name);
                }
            }

            final Map<Image, FilePath> images = importer.getImageFilePaths();
            if (images != null) {
                for (final Map.Entry<Image, FilePath> entry : images.entrySet()) {
                    final Image image = entry.getKey();
                    // Image width and height are doubles and are truncated to int for printing.
                    System.out.println("image " + (int) image.getWidth() + " x " + (int) image.getHeight()
                            + ": " + entry.getValue().getImportedPath()
                            + " -> " + entry.getValue().getAbsolutePath());
                }
            }
        } finally {
            importer.close();
            Platform.exit();
        }
    }
}
