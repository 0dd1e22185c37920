/*
 * Decodes uncompressed true-color TGA data, from a byte array or a ByteBuffer, into a JavaFX
 * WritableImage. Each decode first parses the 18-byte header and the optional ID text into the
 * instance fields, then skips any color map and checks that enough pixel bytes follow. It then
 * converts 24-bit BGR or 32-bit BGRA pixels into whichever byte or int format the image's
 * PixelWriter reports, flipping the row order when the file stores the bottom line first. The
 * header fields are shared by the parsing, checking and decoding steps, so an instance can decode
 * one image at a time. A normal return and a failed length check both reset those fields to
 * Integer.MIN_VALUE, and type 0, other types and unsupported depth or alpha combinations give null
 * instead of an image.
 */
package com.interactivemesh.jfx.image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

/**
 * Integer.MIN_VALUE in every header field marks that no header is loaded; the fields hold real
 * values only between a readHeader call and the clearHeader call that ends the same decode.
 */
final class TgaImageReader {

    // ID-field length
    private int idLength = Integer.MIN_VALUE;
    // Color map type
    private int colorMapType = Integer.MIN_VALUE;
    // Image type code
    private int imageType = Integer.MIN_VALUE;
    // Color map specification
    private int firstEntryIndex = Integer.MIN_VALUE;
    /**
     * Number of color map entries; it is multiplied by the entry size in bytes to find how many
     * bytes to skip before the pixel data.
     */
    private int colorMapLength = Integer.MIN_VALUE;
    /**
     * Size of one color map entry in bits, which the decoders round up to whole bytes.
     */
    private int colorMapEntrySize = Integer.MIN_VALUE;
    // Image specification
    private int xOrigin = Integer.MIN_VALUE;
    private int yOrigin = Integer.MIN_VALUE;
    /**
     * Width and height are unsigned 16-bit values from 0 to 65535, so their product can exceed int
     * range; checkPixelDataLength therefore multiplies them as long.
     */
    private int width = Integer.MIN_VALUE;
    private int height = Integer.MIN_VALUE;
    /**
     * Bits per pixel; only 24 and 32 lead to a decoded image.
     */
    private int depth = Integer.MIN_VALUE;
    private int descriptor = Integer.MIN_VALUE;
    /**
     * Number of alpha bits per pixel, taken from the low four bits of the descriptor.
     */
    private int descNumAlphaBits = Integer.MIN_VALUE;
    private int descBit4 = Integer.MIN_VALUE;
    /**
     * Holds the raw mask value 0x20 or 0, not 1 or 0, so the decoders only ever compare it against
     * 0 to choose between bottom-up and top-down row order.
     */
    private int descBit5 = Integer.MIN_VALUE;
    private int descBit6 = Integer.MIN_VALUE;
    private int descBit7 = Integer.MIN_VALUE;

    // Image information field
    String imageInfoString = null;


    /**
     * Consumes the 18 header bytes and the ID field from the buffer's current position, leaving
     * the position at the color map or the pixel data. The two-byte fields go through getShort, so
     * they come out as TGA's low-byte-first values only when the buffer's order is little-endian;
     * on a big-endian buffer the bytes 0x80 0x02 would read as 32770 instead of 640.
     */
    private void readHeader(ByteBuffer buffer) throws IOException {
        // Reads the TGA file header.
        idLength = buffer.get() & 0xFF;                      // ID-field length
        colorMapType = buffer.get() & 0xFF;                  // Color map type
        imageType = buffer.get() & 0xFF;                     // Image type code
        // Masking with 0xFFFF turns the signed short into 0..65535, so a size above 32767 is not
        // read as negative.
        firstEntryIndex = buffer.getShort() & 0xFFFF;        // Color map specification
        colorMapLength = buffer.getShort() & 0xFFFF;         // Color map specification
        colorMapEntrySize = buffer.get() & 0xFF;             // Color map specification
        xOrigin = buffer.getShort() & 0xFFFF;                // Image specification
        yOrigin = buffer.getShort() & 0xFFFF;                // Image specification
        width = buffer.getShort() & 0xFFFF;                  // Image specification
        height = buffer.getShort() & 0xFFFF;                 // Image specification
        // Only 24 and 32 are decoded later; checkPixelDataLength uses depth / 8 as bytes per
        // pixel.
        depth = buffer.get() & 0xFF;                         // Image specification
        descriptor = buffer.get() & 0xFF;                    // Image descriptor
        // A count of 8 selects the BGRA paths with real alpha; a count of 0 makes the fourth byte
        // of a 32-bit pixel padding that is skipped.
        descNumAlphaBits = descriptor & 0xF;
        descBit4 = descriptor & 0x10;
        descBit5 = descriptor & 0x20;
        descBit6 = descriptor & 0x40;
        descBit7 = descriptor & 0x80;

        // Reset first so an image without an ID field does not keep the text of an earlier read.
        imageInfoString = null;
        if (idLength > 0) {
            // Image information field
            int limit = buffer.limit();
            // Narrowing the limit to the ID field makes the decoder read exactly idLength bytes;
            // decode moves the position past them, and the saved limit is restored afterwards so
            // the rest of the buffer is readable again.
            buffer.limit(buffer.position() + idLength);
            // ISO-8859-1 maps each byte to exactly one char, so the decoded text has idLength
            // characters.
            Charset charSet = Charset.forName("ISO-8859-1");
            CharsetDecoder charDecoder = charSet.newDecoder();
            CharBuffer charBuffer = charDecoder.decode(buffer);
            // clear sets the position back to 0 so that the copy into charArray for a direct
            // buffer starts at the first character.
            charBuffer.clear();
            char[] charArray = null;
            // A direct buffer has no accessible backing array, so its chars are copied out; a heap
            // buffer's array is used as it is.
            if (charBuffer.isDirect()) {
                charArray = new char[charBuffer.limit()];
                charBuffer.get(charArray);
            } else {
                charArray = charBuffer.array();
            }
            imageInfoString = new String(charArray);
            buffer.limit(limit);
        }
    }

    /**
     * Same parse as the ByteBuffer variant, but it starts at index 0 of the array and builds each
     * 16-bit field low byte first itself, so no byte order setting is involved. Returns the index
     * of the first byte after the header and ID field, which is 18 + idLength; with an ID length
     * of 5 it returns 23.
     */
    private int readHeader(byte[] tgaBytes, int arrayLimit) throws IOException {
        // Reads the TGA file header from the start of the array.
        int i = 0;
        idLength = tgaBytes[i++] & 0xFF;                      // ID-field length
        colorMapType = tgaBytes[i++] & 0xFF;                  // Color map type
        imageType = tgaBytes[i++] & 0xFF;                     // Image type code
        // The first byte is the low byte and the second the high byte: the bytes 0x00 0x01 give
        // 0x0100, which is 256.
        firstEntryIndex = (((tgaBytes[i++] & 0xFF) << 0) | ((tgaBytes[i++] & 0xFF) << 8)) & 0xFFFF;  // Color map specification
        colorMapLength = (((tgaBytes[i++] & 0xFF) << 0) | ((tgaBytes[i++] & 0xFF) << 8)) & 0xFFFF;  // Color map specification
        colorMapEntrySize = tgaBytes[i++] & 0xFF;             // Color map specification
        xOrigin = (((tgaBytes[i++] & 0xFF) << 0) | ((tgaBytes[i++] & 0xFF) << 8)) & 0xFFFF;  // Image specification
        yOrigin = (((tgaBytes[i++] & 0xFF) << 0) | ((tgaBytes[i++] & 0xFF) << 8)) & 0xFFFF;  // Image specification
        width = (((tgaBytes[i++] & 0xFF) << 0) | ((tgaBytes[i++] & 0xFF) << 8)) & 0xFFFF;  // Image specification
        height = (((tgaBytes[i++] & 0xFF) << 0) | ((tgaBytes[i++] & 0xFF) << 8)) & 0xFFFF;  // Image specification
        depth = tgaBytes[i++] & 0xFF;                         // Image specification
        descriptor = tgaBytes[i++] & 0xFF;                    // Image descriptor
        descNumAlphaBits = descriptor & 0xF;
        descBit4 = descriptor & 0x10;
        descBit5 = descriptor & 0x20;
        descBit6 = descriptor & 0x40;
        descBit7 = descriptor & 0x80;

        // Cleared here as well, so an image without an ID field never reports the text of a
        // previous decode.
        imageInfoString = null;
        if (idLength > 0) {
            // Image information field
            imageInfoString = new String(tgaBytes, i, idLength);
            // Moving past the ID field makes the return value point at the color map or the pixel
            // data.
            i += idLength;
        }
        // The caller uses this index as its read pointer into tgaBytes.
        return i;
    }

    /**
     * Puts every header field back to the Integer.MIN_VALUE marker and drops the ID text. Both
     * decoders call it before returning, and checkPixelDataLength calls it before throwing, so no
     * header values outlive those calls.
     */
    private void clearHeader() {
        idLength = Integer.MIN_VALUE;                       // ID-field length
        colorMapType = Integer.MIN_VALUE;                   // Color map type
        imageType = Integer.MIN_VALUE;                      // Image type code
        firstEntryIndex = Integer.MIN_VALUE;                // Color map specification
        colorMapLength = Integer.MIN_VALUE;                 // Color map specification
        colorMapEntrySize = Integer.MIN_VALUE;              // Color map specification
        xOrigin = Integer.MIN_VALUE;                        // Image specification
        yOrigin = Integer.MIN_VALUE;                        // Image specification
        width = Integer.MIN_VALUE;                          // Image specification
        height = Integer.MIN_VALUE;                         // Image specification
        depth = Integer.MIN_VALUE;                          // Image specification
        descriptor = Integer.MIN_VALUE;                     // Image descriptor
        descNumAlphaBits = Integer.MIN_VALUE;
        descBit4 = Integer.MIN_VALUE;
        descBit5 = Integer.MIN_VALUE;
        descBit6 = Integer.MIN_VALUE;
        descBit7 = Integer.MIN_VALUE;

        imageInfoString = null;                             // Image information field
    }

    /**
     * Checks only the type and depth combinations that the decoders turn into pixels; any other
     * combination passes here and later yields a null image. Throwing before the WritableImage is
     * created keeps the pixel loops from running past the end of the data.
     */
    private void checkPixelDataLength(long available) throws IOException {
        // Pixel data must be present for all pixels given in the header
        if (imageType == 2 && (depth == 24 || (depth == 32 && (descNumAlphaBits == 0 || descNumAlphaBits == 8)))) {
            // Computed as long because 65535 x 65535 = 4294836225, which is beyond int range.
            long pixels = (long) width * height;
            // depth / 8 gives 3 or 4 bytes per pixel: a 640 x 480 image at 24 bits needs 921600
            // bytes.
            long required = pixels * (depth / 8);
            // The second test keeps width * height * 4, which the decoders compute in int to size
            // the direct output buffer, within Integer.MAX_VALUE. For example, 32768 x 16384
            // pixels times 4 is exactly 2^31 and is rejected.
            if (required > available || pixels * 4 > Integer.MAX_VALUE) {
                // The size is copied before clearHeader replaces width and height with
                // Integer.MIN_VALUE, so the message shows the real dimensions.
                int w = width;
                int h = height;
                clearHeader();
                throw new IOException("TGA pixel data incomplete for image size " + w + " x " + h);
            }
        }
    }

    /**
     * Reads from the buffer's current position and advances it through the header, ID field, color
     * map and pixel data.
     */
    WritableImage readTgaImage(ByteBuffer buffer) throws IOException {
        return getTgaImageFrom(buffer);
    }

    /**
     * @param tgaBytes a byte array from a tga file
     * @param arrayLimit the count of valid bytes in {@code tgaBytes}; not used, the tga data are
     *        read from the start of {@code tgaBytes}
     */
    WritableImage readTgaImage(byte[] tgaBytes, int arrayLimit) throws IOException {
        return getTgaImageFrom(tgaBytes, arrayLimit);
    }

    /**
     * Parses the header, moves the read index dataPtr past the color map, checks the length and
     * fills the image from tgaBytes using the same branch structure as the ByteBuffer decoder,
     * with explicit array indexing in place of relative gets.
     */
    private WritableImage getTgaImageFrom(byte[] tgaBytes, int arrayLimit) throws IOException {

        int dataPtr;
        int i;
        WritableImage writableImage;
        dataPtr = readHeader(tgaBytes, arrayLimit);

        // Skip the color map, if present
        int colorMapOffset = 0;
        if (colorMapType > 0) {
            // Entry size in bits is rounded up to whole bytes: 256 entries of 24 bits skip 3 * 256
            // = 768 bytes, and 15-bit entries take 2 bytes each.
            colorMapOffset = ((colorMapEntrySize + 7) / 8) * colorMapLength;    // entry size is given in bits
            dataPtr += colorMapOffset;
        }

        // Available bytes are counted from dataPtr to the end of the array, so a short array fails
        // here instead of in the pixel loops.
        checkPixelDataLength((long) tgaBytes.length - dataPtr);

        // The image is created at the header size before the format is known to be supported; the
        // unsupported branches below drop it and return null.
        writableImage = new WritableImage(width, height);        // TGA coordinates are left bottom
        PixelWriter pw = writableImage.getPixelWriter();
        // The writer's own pixel type selects the output path: byte BGRA has the same byte order
        // as TGA's B, G, R (, A) pixels, so that path copies bytes without reordering.
        PixelFormat.Type pfType = pw.getPixelFormat().getType();

        // The length check has already ensured that width * height * 4 fits in an int, so this
        // product cannot overflow.
        int pixelCount = width * height;
        IntBuffer intBuffer;
        ByteBuffer byteBuffer;
        int alpha, red, green, blue;
        int b, g, r, a;
        int i0;
        if (imageType == 2) {
            if (depth == 24 || (depth == 32 && descNumAlphaBits == 0)) {
                // TGA true color image, unsigned bgr byte sequence or with an ignored byte
                if (pfType == PixelFormat.Type.BYTE_BGRA
                        || pfType == PixelFormat.Type.BYTE_BGRA_PRE) {
                    // Four bytes per output pixel. The native order does not affect the
                    // single-byte puts used here, because byte order applies only to multi-byte
                    // accesses.
                    byteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()); // BGRA = 4 byte
                    if (depth == 24) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (i = height-1; i >= 0; i--) {
                                // Source row number k lands at destination row height-1-k, so the
                                // first stored row becomes the last row. With width 2 and height
                                // 3, the first stored row is written starting at byte offset 2 * 2
                                // * 4 = 16.
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    // TGA stores blue, green and red in that order, which already
                                    // matches BGRA, so the bytes go over unchanged.
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    // (byte) -1 is 0xFF, full opacity, which is the same in
                                    // straight and premultiplied alpha.
                                    byteBuffer.put((byte) -1);
                                }
                            }
                        } else {
                            // upper left corner is origin, i.e. first image line (y=0) is the highest line
                            for (i = 0; i < pixelCount; i++) {
                                // With top-down storage the file order matches the buffer's row
                                // order, so pixels are appended one after another with no
                                // repositioning.
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put((byte) -1);
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (i = height-1; i >= 0; i--) {
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    byteBuffer.put((byte) -1);
                                    // Skipping the padding byte keeps dataPtr aligned on 4-byte
                                    // pixels.
                                    dataPtr++;                          // ignore 4th byte
                                }
                            }
                        } else {
                            for (i = 0; i < pixelCount; i++) {
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put((byte) -1);
                                dataPtr++;                              // ignore 4th byte
                            }
                        }
                    }
                    // Rewinding makes setPixels read from the first pixel; the loops leave the
                    // position at the end of the last row they wrote.
                    byteBuffer.position(0);
                    // For opaque pixels, straight and premultiplied BGRA hold the same bytes, so
                    // the format only has to match the writer's type.
                    WritablePixelFormat<ByteBuffer> pfByte = PixelFormat.getByteBgraPreInstance();
                    if (pfType == PixelFormat.Type.BYTE_BGRA) {
                        pfByte = PixelFormat.getByteBgraInstance();
                    }
                    // A stride of width * 4 bytes means the rows are packed with no padding
                    // between them.
                    pw.setPixels(0, 0, width, height, pfByte, byteBuffer, width * 4);
                } else {
                    // The int view shares the same native-order memory, so indices here count
                    // pixels rather than bytes.
                    intBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
                    if (depth == 24) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (i = height-1; i >= 0; i--) {
                                // Absolute puts by pixel index: the first stored row starts at
                                // pixel (height-1) * width.
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBytes[dataPtr++] & 0xFF;
                                    g = tgaBytes[dataPtr++] & 0xFF;
                                    r = tgaBytes[dataPtr++] & 0xFF;
                                    // Packs the pixel as 0xAARRGGBB with alpha 0xFF: b = 0x10, g =
                                    // 0x20, r = 0x30 gives 0xFF302010.
                                    intBuffer.put(pixelArrayindex++, 0xFF000000 | b | (g << 8) | (r << 16));
                                }
                            }
                        } else {
                            for (i = 0; i < pixelCount; i++) {
                                b = tgaBytes[dataPtr++] & 0xFF;
                                g = tgaBytes[dataPtr++] & 0xFF;
                                r = tgaBytes[dataPtr++] & 0xFF;
                                // A relative put advances the int position by one pixel, which
                                // follows the top-down file order.
                                intBuffer.put(0xFF000000 | b | (g << 8) | (r << 16));
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (i = height-1; i >= 0; i--) {
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBytes[dataPtr++] & 0xFF;
                                    g = tgaBytes[dataPtr++] & 0xFF;
                                    r = tgaBytes[dataPtr++] & 0xFF;
                                    intBuffer.put(pixelArrayindex++, 0xFF000000 | b | (g << 8) | (r << 16));
                                    // Advances past the padding byte so the next read starts at
                                    // the next pixel's blue byte.
                                    dataPtr++;      // ignore 4th byte
                                }
                            }
                        } else {
                            for (i = 0; i < pixelCount; i++) {
                                b = tgaBytes[dataPtr++] & 0xFF;
                                g = tgaBytes[dataPtr++] & 0xFF;
                                r = tgaBytes[dataPtr++] & 0xFF;
                                intBuffer.put(0xFF000000 | b | (g << 8) | (r << 16));
                                dataPtr++;      // ignore 4th byte
                            }
                        }
                    }
                    // Rewinds the int view so setPixels starts at pixel 0.
                    intBuffer.position(0);
                    // Every int type other than INT_ARGB is written with the premultiplied format;
                    // because all these pixels are opaque, both formats hold the same values.
                    WritablePixelFormat<IntBuffer> pfInt = PixelFormat.getIntArgbPreInstance();
                    if (pfType == PixelFormat.Type.INT_ARGB) {
                        pfInt = PixelFormat.getIntArgbInstance();
                    }
                    // The stride of an int buffer is counted in pixels, so it is width rather than
                    // width * 4.
                    pw.setPixels(0, 0, width, height, pfInt, intBuffer, width);
                }
            } else if (depth == 32 && descNumAlphaBits == 8) {
                // TGA true color image, unsigned bgra byte sequence
                if (pfType == PixelFormat.Type.BYTE_BGRA
                        || pfType == PixelFormat.Type.BYTE_BGRA_PRE) {
                    byteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()); // BGRA = 4 byte
                    // Straight BYTE_BGRA takes TGA's BGRA bytes as they are; the BYTE_BGRA_PRE
                    // branch below first multiplies each color by alpha.
                    if (pfType == PixelFormat.Type.BYTE_BGRA) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (i = height-1; i >= 0; i--) {
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                    // The fourth byte is the real alpha here and is copied
                                    // unchanged.
                                    byteBuffer.put(tgaBytes[dataPtr++]);
                                }
                            }
                        } else {
                            for (i = 0; i < pixelCount; i++) {
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put(tgaBytes[dataPtr++]);
                                byteBuffer.put(tgaBytes[dataPtr++]);
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (i = height-1; i >= 0; i--) {
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBytes[dataPtr++] & 0xFF;
                                    g = tgaBytes[dataPtr++] & 0xFF;
                                    r = tgaBytes[dataPtr++] & 0xFF;
                                    a = tgaBytes[dataPtr++] & 0xFF;
                                    // The alpha 255 and 0 cases give the same bytes as the general
                                    // formula, since (c*255+127)/255 is c and (c*0+127)/255 is 0;
                                    // they only skip the division.
                                    if (a == 255) {
                                        byteBuffer.put((byte) b);
                                        byteBuffer.put((byte) g);
                                        byteBuffer.put((byte) r);
                                        byteBuffer.put((byte) a);
                                    } else if (a == 0) {
                                        // A fully transparent pixel becomes all zeros, which is
                                        // its only premultiplied form.
                                        byteBuffer.put((byte) 0);
                                        byteBuffer.put((byte) 0);
                                        byteBuffer.put((byte) 0);
                                        byteBuffer.put((byte) 0);
                                    } else {
                                        // (c*a + 127) / 255 is c*a/255 rounded to the nearest
                                        // integer: c = 200 and a = 128 give 25727 / 255 = 100. The
                                        // result fits in 8 bits, so the cast keeps its bits.
                                        byteBuffer.put((byte) (((b * a) + 127) / 255));
                                        byteBuffer.put((byte) (((g * a) + 127) / 255));
                                        byteBuffer.put((byte) (((r * a) + 127) / 255));
                                        byteBuffer.put((byte) (a));
                                    }
                                }
                            }
                        } else {
                            // Top-down storage: the same premultiplication, written sequentially.
                            for (i = 0; i < pixelCount; i++) {
                                b = tgaBytes[dataPtr++] & 0xFF;
                                g = tgaBytes[dataPtr++] & 0xFF;
                                r = tgaBytes[dataPtr++] & 0xFF;
                                a = tgaBytes[dataPtr++] & 0xFF;
                                if (a == 255) {
                                    byteBuffer.put((byte) b);
                                    byteBuffer.put((byte) g);
                                    byteBuffer.put((byte) r);
                                    byteBuffer.put((byte) a);
                                } else if (a == 0) {
                                    byteBuffer.put((byte) 0);
                                    byteBuffer.put((byte) 0);
                                    byteBuffer.put((byte) 0);
                                    byteBuffer.put((byte) 0);
                                } else {
                                    byteBuffer.put((byte) (((b * a) + 127) / 255));
                                    byteBuffer.put((byte) (((g * a) + 127) / 255));
                                    byteBuffer.put((byte) (((r * a) + 127) / 255));
                                    byteBuffer.put((byte) (a));
                                }
                            }
                        }
                    }
                    // Rewinds to the first pixel before handing the buffer to the writer.
                    byteBuffer.position(0);
                    WritablePixelFormat<ByteBuffer> pfByte = PixelFormat.getByteBgraPreInstance();
                    if (pfType == PixelFormat.Type.BYTE_BGRA) {
                        pfByte = PixelFormat.getByteBgraInstance();
                    }
                    // Hands over all rows with a stride of width * 4 bytes.
                    pw.setPixels(0, 0, width, height, pfByte, byteBuffer, width * 4);
                } else {
                    // Int output for 32-bit pixels with an 8-bit alpha channel.
                    intBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
                    // INT_ARGB takes straight alpha, so the channels are only repacked; every
                    // other int type goes to the premultiplying branch and is written with
                    // IntArgbPre.
                    if (pfType == PixelFormat.Type.INT_ARGB) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (i = height-1; i >= 0; i--) {
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    blue = tgaBytes[dataPtr++] & 0xFF;
                                    green = tgaBytes[dataPtr++] & 0xFF;
                                    red = tgaBytes[dataPtr++] & 0xFF;
                                    alpha = tgaBytes[dataPtr++] & 0xFF;
                                    // Alpha goes into the top byte: a = 0x80 with b, g, r = 0x10,
                                    // 0x20, 0x30 gives 0x80302010.
                                    intBuffer.put(pixelArrayindex++, (blue & 0xFF) | ((green & 0xFF) << 8) | ((red & 0xFF) << 16) | ((alpha & 0xFF) << 24));
                                }
                            }
                        } else {
                            for (i = 0; i < pixelCount; i++) {
                                blue = tgaBytes[dataPtr++] & 0xFF;
                                green = tgaBytes[dataPtr++] & 0xFF;
                                red = tgaBytes[dataPtr++] & 0xFF;
                                alpha = tgaBytes[dataPtr++] & 0xFF;
                                intBuffer.put((blue & 0xFF) | ((green & 0xFF) << 8) | ((red & 0xFF) << 16) | ((alpha & 0xFF) << 24));
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (i = height-1; i >= 0; i--) {
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBytes[dataPtr++] & 0xFF;
                                    g = tgaBytes[dataPtr++] & 0xFF;
                                    r = tgaBytes[dataPtr++] & 0xFF;
                                    a = tgaBytes[dataPtr++] & 0xFF;
                                    // As in the byte path, alpha 255 and alpha 0 give the same
                                    // values as the formula without dividing.
                                    if (a == 255) {
                                        intBuffer.put(pixelArrayindex++, (b & 0xFF) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16) | ((a & 0xFF) << 24));
                                    } else if (a == 0) {
                                        // A fully transparent pixel becomes 0, all channels zero,
                                        // as premultiplied ARGB requires.
                                        intBuffer.put(pixelArrayindex++, 0);
                                    } else {
                                        // Each color is scaled by a/255 with rounding before
                                        // packing: r = 255 at a = 128 gives (32640+127)/255 = 128
                                        // in the red byte.
                                        intBuffer.put(pixelArrayindex++, ((((b * a) + 127) / 255)) | ((((g * a) + 127) / 255) << 8) | ((((r * a) + 127) / 255) << 16) | ((a & 0xFF) << 24));
                                    }
                                }
                            }
                        } else {
                            for (i = 0; i < pixelCount; i++) {
                                b = tgaBytes[dataPtr++] & 0xFF;
                                g = tgaBytes[dataPtr++] & 0xFF;
                                r = tgaBytes[dataPtr++] & 0xFF;
                                a = tgaBytes[dataPtr++] & 0xFF;
                                if (a == 255) {
                                    intBuffer.put((b & 0xFF) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16) | ((a & 0xFF) << 24));
                                } else if (a == 0) {
                                    // A relative put of 0 still advances one pixel, which keeps
                                    // the sequential layout.
                                    intBuffer.put(0);
                                } else {
                                    intBuffer.put(((((b * a) + 127) / 255)) | ((((g * a) + 127) / 255) << 8) | ((((r * a) + 127) / 255) << 16) | ((a & 0xFF) << 24));
                                }
                            }
                        }
                    }
                    // Rewinds to the first pixel before setPixels.
                    intBuffer.position(0);
                    WritablePixelFormat<IntBuffer> pfInt = PixelFormat.getIntArgbPreInstance();
                    if (pfType == PixelFormat.Type.INT_ARGB) {
                        pfInt = PixelFormat.getIntArgbInstance();
                    }
                    // Pixel stride again, because pfInt reads ints.
                    pw.setPixels(0, 0, width, height, pfInt, intBuffer, width);
                }
            } else {
                // Type 2 at a depth other than 24, or at 32 bits with an alpha count other than 0
                // or 8: reported on standard output, and the image created above is discarded.
                System.out.println("TGA byte[] not read  depth / descNumAlphaBits = " + depth + " / " + descNumAlphaBits);
                writableImage = null;
            }
        } else if (imageType == 0) {
            // no image data included in TGA file
            writableImage = null;
        } else {
            // Any other image type, such as color-mapped, grayscale or run-length-encoded data, is
            // not decoded.
            System.out.println("TGA byte[] not read  imageType = " + imageType);
            writableImage = null;
        }

        // clears header, i.e. set all integer values to Integer.MIN_VALUE
        clearHeader();
        // Non-null only for the decoded type 2 cases; the header was cleared just above, so the
        // instance is ready for the next call.
        return writableImage;
    }

    /**
     * Mirrors the byte-array decoder, but reads relative to the buffer's position, so each get
     * advances the buffer and no index is kept. When null is returned, the buffer is left just
     * after the color map; otherwise it is left after the last pixel byte.
     */
    private WritableImage getTgaImageFrom(ByteBuffer tgaBuffer) throws IOException {
        readHeader(tgaBuffer);

        // Skip the color map, if present
        int colorMapOffset = 0;
        if (colorMapType > 0) {
            colorMapOffset = ((colorMapEntrySize + 7) / 8) * colorMapLength;    // entry size is given in bits
            // Skipping works by moving the position; Buffer.position throws
            // IllegalArgumentException if the target lies beyond the limit.
            tgaBuffer.position(tgaBuffer.position() + colorMapOffset);
        }

        // remaining() is limit minus position, which is the number of bytes left after the header,
        // ID field and color map.
        checkPixelDataLength(tgaBuffer.remaining());
        
        // Allocated before the format is known to be supported; the unsupported branches below
        // return null instead.
        WritableImage writableImage = new WritableImage(width, height);        // TGA coordinates are left bottom
        PixelWriter pw = writableImage.getPixelWriter();
        // As in the array decoder, the writer's pixel type selects between byte BGRA output and
        // int ARGB output.
        PixelFormat.Type pfType = pw.getPixelFormat().getType();

        int pixelCount = width * height;
        IntBuffer intBuffer;
        ByteBuffer byteBuffer;
        int alpha, red, green, blue;
        int b, g, r, a;
        int i0;
        if (imageType == 2) {
            if (depth == 24 || (depth == 32 && descNumAlphaBits == 0)) {
                // TGA true color image, unsigned bgr byte sequence or with an ignored byte
                if (pfType == PixelFormat.Type.BYTE_BGRA
                        || pfType == PixelFormat.Type.BYTE_BGRA_PRE) {
                    // Native order here only matters for multi-byte accesses; this path uses
                    // single-byte puts.
                    byteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()); // BGRA = 4 byte
                    if (depth == 24) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (int i = height-1; i >= 0; i--) {
                                // Jumps to the destination row: the first stored row goes to the
                                // last row, at byte offset (height-1) * width * 4.
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    byteBuffer.put(tgaBuffer.get());
                                    byteBuffer.put(tgaBuffer.get());
                                    byteBuffer.put(tgaBuffer.get());
                                    // Opaque alpha, 0xFF.
                                    byteBuffer.put((byte) -1);
                                }
                            }
                        } else {
                            // upper left corner is origin, i.e. first image line (y=0) is the highest line
                            for (int i = 0; i < pixelCount; i++) {
                                // Top-down storage matches the output order, so bytes are appended
                                // sequentially.
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put((byte) -1);
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (int i = height-1; i >= 0; i--) {
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    byteBuffer.put(tgaBuffer.get());
                                    byteBuffer.put(tgaBuffer.get());
                                    byteBuffer.put(tgaBuffer.get());
                                    byteBuffer.put((byte) -1);
                                    // Consumes the padding byte so the next get reads the
                                    // following pixel's blue.
                                    tgaBuffer.get();                    // ignore 4th byte
                                }
                            }
                        } else {
                            for (int i = 0; i < pixelCount; i++) {
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put((byte) -1);
                                tgaBuffer.get();                        // ignore 4th byte
                            }
                        }
                    }
                    // Rewinds so setPixels starts at the first pixel.
                    byteBuffer.position(0);
                    WritablePixelFormat<ByteBuffer> pfByte = PixelFormat.getByteBgraPreInstance();
                    if (pfType == PixelFormat.Type.BYTE_BGRA) {
                        pfByte = PixelFormat.getByteBgraInstance();
                    }
                    // Row stride width * 4 bytes.
                    pw.setPixels(0, 0, width, height, pfByte, byteBuffer, width * 4);
                } else {
                    // Int view of native-order memory; indices count pixels.
                    intBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
                    if (depth == 24) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (int i = height-1; i >= 0; i--) {
                                // Absolute int index of the destination row's first pixel.
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBuffer.get() & 0xFF;
                                    g = tgaBuffer.get() & 0xFF;
                                    r = tgaBuffer.get() & 0xFF;
                                    // Opaque 0xAARRGGBB packing: b = 0x10, g = 0x20, r = 0x30
                                    // gives 0xFF302010.
                                    intBuffer.put(pixelArrayindex++, 0xFF000000 | b | (g << 8) | (r << 16));
                                }
                            }
                        } else {
                            for (int i = 0; i < pixelCount; i++) {
                                b = tgaBuffer.get() & 0xFF;
                                g = tgaBuffer.get() & 0xFF;
                                r = tgaBuffer.get() & 0xFF;
                                intBuffer.put(0xFF000000 | b | (g << 8) | (r << 16));
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (int i = height-1; i >= 0; i--) {
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBuffer.get() & 0xFF;
                                    g = tgaBuffer.get() & 0xFF;
                                    r = tgaBuffer.get() & 0xFF;
                                    intBuffer.put(pixelArrayindex++, 0xFF000000 | b | (g << 8) | (r << 16));
                                    // Skips the padding byte of a 32-bit pixel whose alpha count
                                    // is 0.
                                    tgaBuffer.get();      // ignore 4th byte
                                }
                            }
                        } else {
                            for (int i = 0; i < pixelCount; i++) {
                                b = tgaBuffer.get() & 0xFF;
                                g = tgaBuffer.get() & 0xFF;
                                r = tgaBuffer.get() & 0xFF;
                                intBuffer.put(0xFF000000 | b | (g << 8) | (r << 16));
                                tgaBuffer.get();      // ignore 4th byte
                            }
                        }
                    }
                    // Rewinds the int view before the write.
                    intBuffer.position(0);
                    // For opaque pixels the premultiplied and straight formats hold the same
                    // values.
                    WritablePixelFormat<IntBuffer> pfInt = PixelFormat.getIntArgbPreInstance();
                    if (pfType == PixelFormat.Type.INT_ARGB) {
                        pfInt = PixelFormat.getIntArgbInstance();
                    }
                    // Stride counted in int pixels.
                    pw.setPixels(0, 0, width, height, pfInt, intBuffer, width);
                }
            } else if (depth == 32 && descNumAlphaBits == 8) {
                // TGA true color image, unsigned bgra byte sequence
                if (pfType == PixelFormat.Type.BYTE_BGRA
                        || pfType == PixelFormat.Type.BYTE_BGRA_PRE) {
                    // Output for 32-bit pixels with 8 alpha bits.
                    byteBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()); // BGRA = 4 byte
                    // Straight BYTE_BGRA copies the file bytes directly; the other byte type
                    // premultiplies.
                    if (pfType == PixelFormat.Type.BYTE_BGRA) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (int i = height-1; i >= 0; i--) {
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    byteBuffer.put(tgaBuffer.get());
                                    byteBuffer.put(tgaBuffer.get());
                                    byteBuffer.put(tgaBuffer.get());
                                    // The fourth byte is the real alpha and is copied as it is.
                                    byteBuffer.put(tgaBuffer.get());
                                }
                            }
                        } else {
                            for (int i = 0; i < pixelCount; i++) {
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put(tgaBuffer.get());
                                byteBuffer.put(tgaBuffer.get());
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            for (int i = height-1; i >= 0; i--) {
                                byteBuffer.position(i * width * 4);
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBuffer.get() & 0xFF;
                                    g = tgaBuffer.get() & 0xFF;
                                    r = tgaBuffer.get() & 0xFF;
                                    a = tgaBuffer.get() & 0xFF;
                                    // The alpha 255 and 0 shortcuts equal the formula's results
                                    // and only avoid the division.
                                    if (a == 255) {
                                        byteBuffer.put((byte) b);
                                        byteBuffer.put((byte) g);
                                        byteBuffer.put((byte) r);
                                        byteBuffer.put((byte) a);
                                    } else if (a == 0) {
                                        byteBuffer.put((byte) 0);
                                        byteBuffer.put((byte) 0);
                                        byteBuffer.put((byte) 0);
                                        byteBuffer.put((byte) 0);
                                    } else {
                                        // Rounded premultiplication: c = 200 and a = 128 give
                                        // (25600 + 127) / 255 = 100.
                                        byteBuffer.put((byte) (((b * a) + 127) / 255));
                                        byteBuffer.put((byte) (((g * a) + 127) / 255));
                                        byteBuffer.put((byte) (((r * a) + 127) / 255));
                                        byteBuffer.put((byte) (a));
                                    }
                                }
                            }
                        } else {
                            // Top-down storage: the same premultiplication, appended sequentially.
                            for (int i = 0; i < pixelCount; i++) {
                                b = tgaBuffer.get() & 0xFF;
                                g = tgaBuffer.get() & 0xFF;
                                r = tgaBuffer.get() & 0xFF;
                                a = tgaBuffer.get() & 0xFF;
                                if (a == 255) {
                                    byteBuffer.put((byte) b);
                                    byteBuffer.put((byte) g);
                                    byteBuffer.put((byte) r);
                                    byteBuffer.put((byte) a);
                                } else if (a == 0) {
                                    byteBuffer.put((byte) 0);
                                    byteBuffer.put((byte) 0);
                                    byteBuffer.put((byte) 0);
                                    byteBuffer.put((byte) 0);
                                } else {
                                    byteBuffer.put((byte) (((b * a) + 127) / 255));
                                    byteBuffer.put((byte) (((g * a) + 127) / 255));
                                    byteBuffer.put((byte) (((r * a) + 127) / 255));
                                    byteBuffer.put((byte) (a));
                                }
                            }
                        }
                    }
                    // Rewinds before the write.
                    byteBuffer.position(0);
                    WritablePixelFormat<ByteBuffer> pfByte = PixelFormat.getByteBgraPreInstance();
                    if (pfType == PixelFormat.Type.BYTE_BGRA) {
                        pfByte = PixelFormat.getByteBgraInstance();
                    }
                    // Byte stride of width * 4.
                    pw.setPixels(0, 0, width, height, pfByte, byteBuffer, width * 4);
                } else {
                    // Int output for pixels with real alpha.
                    intBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
                    // INT_ARGB keeps straight alpha; any other int type falls to premultiplied
                    // packing and the IntArgbPre format.
                    if (pfType == PixelFormat.Type.INT_ARGB) {
                        // check TGA image origin
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (int i = height-1; i >= 0; i--) {
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    blue = tgaBuffer.get() & 0xFF;
                                    green = tgaBuffer.get() & 0xFF;
                                    red = tgaBuffer.get() & 0xFF;
                                    alpha = tgaBuffer.get() & 0xFF;
                                    // Alpha is shifted into the top byte; the color channels are
                                    // unchanged.
                                    intBuffer.put(pixelArrayindex++, (blue & 0xFF) | ((green & 0xFF) << 8) | ((red & 0xFF) << 16) | ((alpha & 0xFF) << 24));
                                }
                            }
                        } else {
                            for (int i = 0; i < pixelCount; i++) {
                                blue = tgaBuffer.get() & 0xFF;
                                green = tgaBuffer.get() & 0xFF;
                                red = tgaBuffer.get() & 0xFF;
                                alpha = tgaBuffer.get() & 0xFF;
                                intBuffer.put((blue & 0xFF) | ((green & 0xFF) << 8) | ((red & 0xFF) << 16) | ((alpha & 0xFF) << 24));
                            }
                        }
                    } else {
                        if (descBit5 == 0) {
                            // lower left corner is origin, i.e. first image line (y=0) is the lowest line
                            int pixelArrayindex = 0;
                            for (int i = height-1; i >= 0; i--) {
                                pixelArrayindex = i * width;
                                for (i0 = 0; i0 < width; i0++) {
                                    b = tgaBuffer.get() & 0xFF;
                                    g = tgaBuffer.get() & 0xFF;
                                    r = tgaBuffer.get() & 0xFF;
                                    a = tgaBuffer.get() & 0xFF;
                                    if (a == 255) {
                                        intBuffer.put(pixelArrayindex++, (b & 0xFF) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16) | ((a & 0xFF) << 24));
                                    } else if (a == 0) {
                                        // A fully transparent pixel becomes 0 in premultiplied
                                        // form.
                                        intBuffer.put(pixelArrayindex++, 0);
                                    } else {
                                        // Each color is scaled by a/255, rounded to nearest, then
                                        // packed with alpha in the top byte.
                                        intBuffer.put(pixelArrayindex++, ((((b * a) + 127) / 255)) | ((((g * a) + 127) / 255) << 8) | ((((r * a) + 127) / 255) << 16) | ((a & 0xFF) << 24));
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < pixelCount; i++) {
                                b = tgaBuffer.get() & 0xFF;
                                g = tgaBuffer.get() & 0xFF;
                                r = tgaBuffer.get() & 0xFF;
                                a = tgaBuffer.get() & 0xFF;
                                if (a == 255) {
                                    intBuffer.put((b & 0xFF) | ((g & 0xFF) << 8) | ((r & 0xFF) << 16) | ((a & 0xFF) << 24));
                                } else if (a == 0) {
                                    // The relative put advances one pixel even for a zero value.
                                    intBuffer.put(0);
                                } else {
                                    intBuffer.put(((((b * a) + 127) / 255)) | ((((g * a) + 127) / 255) << 8) | ((((r * a) + 127) / 255) << 16) | ((a & 0xFF) << 24));
                                }
                            }
                        }
                    }
                    // Rewinds the int view before setPixels.
                    intBuffer.position(0);
                    WritablePixelFormat<IntBuffer> pfInt = PixelFormat.getIntArgbPreInstance();
                    if (pfType == PixelFormat.Type.INT_ARGB) {
                        pfInt = PixelFormat.getIntArgbInstance();
                    }
                    // Int stride in pixels.
                    pw.setPixels(0, 0, width, height, pfInt, intBuffer, width);
                }
            } else {
                // Type 2 with an unsupported depth or alpha count: the message goes to standard
                // output and the result is null.
                System.out.println("TGA ByteBuffer not read  depth / descNumAlphaBits = " + depth + " / " + descNumAlphaBits);
                writableImage = null;
            }
        } else if (imageType == 0) {
            // no image data included in TGA file
            writableImage = null;
        } else {
            // Image types other than 0 and 2 are reported and not decoded.
            System.out.println("TGA ByteBuffer not read  imageType = " + imageType);
            writableImage = null;
        }

        // clears header, i.e. set all integer values to Integer.MIN_VALUE
        clearHeader();
        // The header fields have been reset, so the next decode starts from the Integer.MIN_VALUE
        // marker.
        return writableImage;
    }

}
