/*
 * Checks ImageFactory.readImage pixel by pixel on 3 x 2 images. For png, jpg, jpeg, gif, bmp, tif
 * and tiff, it compares against the JDK's own decoding of the same file, read both from a URL and
 * from a stream with the format name in upper case. For TGA, it uses hand-built 24- and 32-bit
 * files in both row orders and expects exact pixels. A format name it does not know gives null.
 */
package com.interactivemesh.jfx.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.interactivemesh.jfx.TestFiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFactoryTest {

    /**
     * Six ARGB values in row-major 3 x 2 order. The 24-bit TGA expectations are these values with
     * the alpha byte forced to 0xFF; the 32-bit ones are these values exactly.
     */
    private static final int[] PIXELS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0x80123456, 0x00000000};

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        TestFiles.startToolkit();
    }

    /**
     * An uncompressed true colour tga, 3 x 2, first row at the bottom, or at the top with
     * descriptor bit 5 set.
     */
    private static byte[] tga(final int depth, final boolean isTopFirst) {
        // The TGA spec uses an 18-byte header, then depth / 8 bytes a pixel: 36 bytes in all for
        // depth 24 and 42 for depth 32. Byte 2 holds the image type, bytes 12 and 14 the low bytes
        // of width and height, byte 16 the bit depth, and byte 17 the descriptor.
        final byte[] bytes = new byte[18 + (PIXELS.length * depth / 8)];
        bytes[2] = 2;
        bytes[12] = 3;
        bytes[14] = 2;
        bytes[16] = (byte) depth;
        // The descriptor's low bits give the alpha bit count, 8 only for 32-bit. Bit 5 marks the
        // first stored row as the top one.
        bytes[17] = (byte) (((depth == 32) ? 8 : 0) | (isTopFirst ? 0x20 : 0));
        int pos = 18;
        for (int row = 0; row < 2; ++row) {
            // The rows are written in file order. Bottom-first stores image row 1 first, so file
            // row 0 maps to y = 1.
            final int y = isTopFirst ? row : 1 - row;
            for (int x = 0; x < 3; ++x) {
                final int argb = PIXELS[(y * 3) + x];
                // Pixels are stored blue, green, red and then alpha: the low byte of the ARGB int
                // comes first.
                bytes[pos++] = (byte) argb;
                bytes[pos++] = (byte) (argb >> 8);
                bytes[pos++] = (byte) (argb >> 16);
                if (depth == 32) {
                    bytes[pos++] = (byte) (argb >>> 24);
                }
            }
        }
        return bytes;
    }

    /**
     * Index i of expected is the pixel at x = i % 3, y = i / 3, the same layout as PIXELS and as
     * getRGB with scansize 3.
     */
    private static void assertPixels(final int[] expected, final WritableImage image) {
        assertEquals(3.0, image.getWidth());
        assertEquals(2.0, image.getHeight());
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], image.getPixelReader().getArgb(i % 3, i / 3), "pixel " + i);
        }
    }

    @Test
    void readsEveryFormatFromUrlAndStream() throws Exception {
        final ImageFactory factory = new ImageFactory();

        // TYPE_INT_RGB has no alpha, so the source pixels are stored opaque whatever alpha PIXELS
        // holds.
        final BufferedImage source = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < PIXELS.length; ++i) {
            source.setRGB(i % 3, i / 3, PIXELS[i]);
        }

        for (final String format : new String[] {"png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff"}) {
            final File file = this.dir.resolve("image." + format).toFile();
            // Both "tif" and "tiff" use the "tiff" writer, while the file extension keeps the
            // loop's format string.
            ImageIO.write(source, format.startsWith("ti") ? "tiff" : format, file);

            // as the JDK decodes the same file
            final BufferedImage decoded = ImageIO.read(file);
            // The expectations come from the decoded file rather than from PIXELS because jpg is
            // lossy, so the stored pixels differ from the source.
            final int[] expected = decoded.getRGB(0, 0, 3, 2, null, 0, 3);

            assertPixels(expected, factory.readImage(format, file.toURI().toURL()));
            // The upper-case name and the stream source check that the format name is matched
            // regardless of case and that streams decode the same as URLs.
            assertPixels(expected, factory.readImage(format.toUpperCase(), new FileInputStream(file)));
        }

        final int[] opaque = new int[PIXELS.length];
        for (int i = 0; i < PIXELS.length; ++i) {
            opaque[i] = PIXELS[i] | 0xFF000000;
        }
        // first row at the bottom, then at the top (descriptor bit 5 set, y origin field 0)
        for (final boolean isTopFirst : new boolean[] {false, true}) {
            for (final int depth : new int[] {24, 32}) {
                final int[] expected = (depth == 24) ? opaque : PIXELS;
                final File file = this.dir.resolve("image" + depth + (isTopFirst ? "top" : "") + ".tga").toFile();
                final byte[] bytes = tga(depth, isTopFirst);
                Files.write(file.toPath(), bytes);
                // "Tga" in mixed case, then "TGA" read from the raw bytes, must both give the same
                // pixels.
                assertPixels(expected, factory.readImage("Tga", file.toURI().toURL()));
                assertPixels(expected, factory.readImage("TGA", new ByteArrayInputStream(bytes)));
            }
        }

        // The bytes are a valid TGA, yet the unknown name "xyz" gives null, so the decoder is
        // chosen by the name and not by the content.
        assertNull(factory.readImage("xyz", new ByteArrayInputStream(tga(24, false))));
        factory.close();
    }
}
