/*
 * Decodes jpg/jpeg, png, gif and bmp data through cached ImageIO readers, and tga data through a
 * TgaImageReader, into JavaFX WritableImages. Every read first pulls the whole source into storage
 * kept between calls. setupImageBuffer fills a direct ByteBuffer for local file URLs or a growable
 * byte array otherwise, and its ImageData result tells the caller which one holds the bytes. For
 * ImageIO formats those bytes go to a reusable stream wrapper and are decoded, then bImageToWImage
 * copies the BufferedImage into a WritableImage in whatever pixel format its PixelWriter reports.
 * close disposes the cached readers and drops all reused storage.
 */
package com.interactivemesh.jfx.image;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

class ImageFactoryImpl {
    /**
     * Which store setupImageBuffer filled: ARRAY means currImageArray up to currImageArrayLimit,
     * BUFFER means currImageBuffer with position 0 and limit at the last byte read, NONE means
     * nothing was read.
     */
    static enum ImageData { ARRAY, BUFFER, NONE }

    /**
     * Shared read array, reused and only ever replaced by a larger one; only its first
     * currImageArrayLimit bytes belong to the latest read, the rest may be left over from earlier
     * reads.
     */
    byte[] currImageArray = null;
    int currImageArrayLimit = -1;
    /**
     * Set only on the local-file path, where it refers to dImageBuffer itself, so the next file
     * read overwrites its contents.
     */
    ByteBuffer currImageBuffer = null;
    private ByteBuffer dImageBuffer = null;
    /**
     * 1 MiB: the least size of a first allocation and the step by which both the array and the
     * direct buffer grow.
     */
    private int initCap = 1048576;

    /**
     * Each wrapper is created on the first read that needs it and reused afterwards.
     */
    private ImageIOInputStreamArray imageIOStreamArr = null;
    private ImageIOInputStreamBuffer imageIOStreamBuf = null;

    /**
     * Readers and their default read parameters are cached under the format string exactly as
     * passed, so "JPG" and "jpg" get separate readers.
     */
    private HashMap<String, ImageReader> imageIOReaderMap = null;
    private HashMap<String, ImageReadParam> imageIOReadParamMap = null;

    private TgaImageReader tgaImageReader = null;

    ImageFactoryImpl() {
        this.imageIOReaderMap = new HashMap<>(4);
        this.imageIOReadParamMap = new HashMap<>(4);
    }

    /**
     * Readers are disposed only when any were cached. Since every field is recreated lazily, a
     * later read on this object rebuilds readers, wrappers and storage.
     */
    void close() {
        if ( ! this.imageIOReaderMap.isEmpty()) {
            for (ImageReader r : this.imageIOReaderMap.values())
                r.dispose();
            this.imageIOReaderMap.clear();
            this.imageIOReadParamMap.clear();
        }
        this.currImageArray = null;
        this.currImageBuffer = null;
        this.dImageBuffer = null;
        this.imageIOStreamArr = null;
        this.imageIOStreamBuf = null;
        this.tgaImageReader = null;
    }

    /**
     * Format matching ignores case; jpg, jpeg and png hand big-endian order to the stream wrapper,
     * gif and bmp little-endian. Any other format returns null without touching the URL or stream,
     * so a passed stream is left open.
     */
    WritableImage readImage(final String imgFormat, final URL imgURL,
            final InputStream imgInputStream) throws IOException {
        WritableImage wImg = null;
        if (imgFormat.equalsIgnoreCase("jpg") || imgFormat.equalsIgnoreCase("jpeg")) {
            wImg = this.readImageIO(imgFormat, imgURL, imgInputStream, ByteOrder.BIG_ENDIAN);
        }
        else if (imgFormat.equalsIgnoreCase("png")) {
            wImg = this.readImageIO(imgFormat, imgURL, imgInputStream, ByteOrder.BIG_ENDIAN);
        }
        else if (imgFormat.equalsIgnoreCase("gif")) {
            wImg = this.readImageIO(imgFormat, imgURL, imgInputStream, ByteOrder.LITTLE_ENDIAN);
        }
        else if (imgFormat.equalsIgnoreCase("bmp")) {
            wImg = this.readImageIO(imgFormat, imgURL, imgInputStream, ByteOrder.LITTLE_ENDIAN);
        }
        else if (imgFormat.equalsIgnoreCase("tga")) {
            wImg = this.readTgaImage(imgURL, imgInputStream);
        }
        return wImg;
    }

    private WritableImage readImageIO(final String imgFormat, final URL imgURL,
            final InputStream imgInputStream, final ByteOrder readOrder) throws IOException {
        // On a cache miss the first non-null reader ImageIO offers for the name is kept, together
        // with its default read parameters, and reused for every later read of that name.
        ImageReader imgReader = this.imageIOReaderMap.get(imgFormat);
        if (imgReader == null) {
            Iterator<ImageReader> readerIt = ImageIO.getImageReadersByFormatName(imgFormat);
            while (readerIt.hasNext()) {
                imgReader = readerIt.next();
                if (imgReader != null) break;
            }
            if (imgReader != null) {
                this.imageIOReaderMap.put(imgFormat, imgReader);
                ImageReadParam imgReadParam = imgReader.getDefaultReadParam();
                this.imageIOReadParamMap.put(imgFormat, imgReadParam);
            }
        }
        // The source is read fully before decoding, so the reader always works on bytes already in
        // memory.
        ImageData imgData = this.setupImageBuffer(imgURL, imgInputStream);
        if (imgData == ImageData.ARRAY) {
            if (this.imageIOStreamArr == null)
                this.imageIOStreamArr = new ImageIOInputStreamArray();
            // The array wrapper also gets the valid byte count, since the array is usually longer
            // than the data.
            this.imageIOStreamArr.setup(this.currImageArray, this.currImageArrayLimit, readOrder);
            // Input is set as seek-forward-only with metadata ignored, and read(0, ...) decodes
            // only the first image of the source.
            imgReader.setInput(imageIOStreamArr, true, true);
            BufferedImage buffImg = imgReader.read(0, this.imageIOReadParamMap.get(imgFormat));
            this.imageIOStreamArr.clear();
            return bImageToWImage(buffImg);
        }
        if (imgData == ImageData.BUFFER) {
            if (this.imageIOStreamBuf == null)
                this.imageIOStreamBuf = new ImageIOInputStreamBuffer();
            // No length is passed here; the buffer's limit, set in readFullyDirect, marks the end
            // of the data.
            this.imageIOStreamBuf.setup(this.currImageBuffer, readOrder);
            imgReader.setInput(imageIOStreamBuf, true, true);
            BufferedImage buffImg = imgReader.read(0, this.imageIOReadParamMap.get(imgFormat));
            imageIOStreamBuf.clear();
            return bImageToWImage(buffImg);
        }
        // NONE, meaning no bytes could be read, yields null rather than an exception.
        return null;
    }

    private WritableImage readTgaImage(final URL imgURL, final InputStream imgInputStream)
            throws IOException {
        // Uses the same byte loading as the ImageIO path; the TGA reader is given either the array
        // with its valid length or the buffer.
        ImageData imgData = this.setupImageBuffer(imgURL, imgInputStream);
        if (imgData == ImageData.ARRAY) {
            if (this.tgaImageReader == null)
                this.tgaImageReader = new TgaImageReader();
            return this.tgaImageReader.readTgaImage(this.currImageArray, this.currImageArrayLimit);
        }
        if (imgData == ImageData.BUFFER) {
            if (this.tgaImageReader == null)
                this.tgaImageReader = new TgaImageReader();
            // readFullyDirect leaves the buffer in native order, while TGA fields are
            // little-endian, so the order is set before parsing.
            this.currImageBuffer.order(ByteOrder.LITTLE_ENDIAN);
            return this.tgaImageReader.readTgaImage(this.currImageBuffer);
        }
        return null;
    }

    /**
     * Local file URLs whose text contains no "jar:" are read through a FileChannel into the direct
     * buffer, so "file:/tmp/a.png" gives BUFFER. A "jar:file:..." URL, a non-file URL, or a local
     * read that yields no buffer (file not readable, under 2 bytes, bad URI) falls through to
     * opening the URL connection and reading into the array. Both arguments null, or zero bytes
     * read, give NONE.
     */
    final ImageData setupImageBuffer(final URL imgURL, final InputStream imgInputStream)
            throws IOException {
        if (imgURL != null) {
            String urlAsStr = imgURL.toExternalForm();
            // Local files are read directly into a direct buffer
            if (urlAsStr.startsWith("file:") && urlAsStr.indexOf("jar:") < 0) {
                try {
                    File imgFile = new File(imgURL.toURI());
                    if (imgFile != null && imgFile.canRead()) {
                        try (FileInputStream fileInStream = new FileInputStream(imgFile)) {
                            FileChannel fileChannel = fileInStream.getChannel();
                            if (fileChannel != null && fileChannel.isOpen()) {
                                ByteBuffer buff = this.readFullyDirect(fileChannel);
                                if (buff != null) {
                                    currImageBuffer = buff;
                                    return ImageData.BUFFER;
                                }
                            }
                        }
                    }
                }
                catch (URISyntaxException uriEx) {
                    // The trace is printed and reading continues through the URL connection below.
                    uriEx.printStackTrace();
                }
            }
            // The connection's stream is closed by try-with-resources after reading; the bytes
            // stay in currImageArray.
            try (InputStream inStream = imgURL.openConnection().getInputStream()) {
                if (inStream != null) {
                    int bytesRead = this.readFullyArray(inStream);
                    if (bytesRead > 0)
                        return ImageData.ARRAY;
                }
            }
        }
        else if (imgInputStream != null) {
            // The caller's stream is closed here after a completed read, so it cannot be reused
            // after readImage.
            int bytesRead = this.readFullyArray(imgInputStream);
            imgInputStream.close();
            if (bytesRead > 0)
                return ImageData.ARRAY;
        }
        return ImageData.NONE;
    }

    /**
     * The direct buffer is first allocated at max(initCap, file size) + 4096 and afterwards
     * replaced only when a file is larger than its capacity, then at size + 4096; a 3,000,000-byte
     * file arriving after a 1,052,672-byte buffer gets 3,004,096 bytes.
     */
    private ByteBuffer readFullyDirect(final FileChannel fileChannel) throws IOException {
        if (this.dImageBuffer == null) {
            this.dImageBuffer = ByteBuffer.allocateDirect(
                    Math.max(this.initCap, (int)fileChannel.size()) + 4096);
        }
        else {
            int fileSize = (int)fileChannel.size();
            if (fileSize > this.dImageBuffer.capacity())
                this.dImageBuffer = ByteBuffer.allocateDirect(fileSize + 4096);
        }

        boolean isNotDoneReading = true;
        // Native order and clear undo whatever order and limit a previous TGA read left on this
        // same buffer.
        this.dImageBuffer.order(ByteOrder.nativeOrder());
        this.dImageBuffer.clear();
        this.dImageBuffer.mark();
        // Reads until the channel reports end of stream, growing so that at least 1024 bytes are
        // free before each read. Example: at capacity 1,052,672 a read ending at position
        // 1,052,000 leaves 672 bytes, so a 2,101,248-byte buffer replaces it.
        while (isNotDoneReading) {
            int bytesRead = fileChannel.read(this.dImageBuffer);
            if (bytesRead < 0) {
                isNotDoneReading = false;
            }
            // Grow the buffer when less than 1024 bytes are left
            else if (this.dImageBuffer.position()+1024 > this.dImageBuffer.capacity()) {
                ByteBuffer oldBuff = this.dImageBuffer;
                int oldLimit = this.dImageBuffer.position();
                // The new buffer is initCap larger. Bytes [0, oldLimit) are copied, and its
                // position ends at oldLimit, so the next read continues right after them.
                this.dImageBuffer = ByteBuffer.allocateDirect(this.dImageBuffer.capacity()+
                        this.initCap).order(ByteOrder.nativeOrder());
                this.dImageBuffer.clear();
                oldBuff.position(0);
                oldBuff.limit(oldLimit);
                this.dImageBuffer.put(oldBuff);
            }
        }
        // Fewer than 2 bytes counts as no data; null makes setupImageBuffer fall back to the URL
        // connection.
        if (this.dImageBuffer.position() < 2) return null;
        // Limit and position are set by hand so the buffer spans exactly the bytes read, starting
        // at 0.
        this.dImageBuffer.limit(this.dImageBuffer.position());
        this.dImageBuffer.position(0);
        return this.dImageBuffer;
    }

    /**
     * The array is sized from available() plus 4096, at least initCap on first use, and afterwards
     * replaced only when that estimate exceeds its length, so it never shrinks. Returns the number
     * of bytes read, also stored in currImageArrayLimit.
     */
    private int readFullyArray(final InputStream inStream) throws IOException {
        int estFileSize = inStream.available() + 4096;
        if (this.currImageArray == null)
            this.currImageArray = new byte[Math.max(estFileSize, this.initCap)];
        else if (estFileSize > this.currImageArray.length)
            this.currImageArray = new byte[estFileSize];

        boolean isNotDoneReading = true;
        int totalRead = 0;
        int areaLeft = this.currImageArray.length;
        // Because the array has at least 1024 free bytes before each read, read is never asked for
        // zero bytes and the loop ends only at end of stream. Example: at length 1,048,576 with
        // 1,047,600 bytes read, 1,048,624 exceeds the length, so a 2,097,152-byte array takes the
        // 1,047,600 bytes and areaLeft becomes 1,049,552.
        while (isNotDoneReading) {
            int bytesRead = inStream.read(this.currImageArray, totalRead, areaLeft);
            if (bytesRead < 0) {
                isNotDoneReading = false;
            }
            else {
                totalRead += bytesRead;
                // Grow the array when less than 1024 bytes are left
                if ((totalRead + 1024) > this.currImageArray.length) {
                    byte[] tmpBuffer = this.currImageArray;
                    this.currImageArray = new byte[this.currImageArray.length+this.initCap];
                    System.arraycopy(tmpBuffer, 0, this.currImageArray, 0, totalRead);
                }
                areaLeft = this.currImageArray.length - totalRead;
            }
        }
        this.currImageArrayLimit = totalRead;
        return this.currImageArrayLimit;
    }

     /**
      * Returns null for null input or when the WritableImage's writer uses none of the four BGRA
      * or ARGB formats handled below. Images whose color space is not RGB, or which lack exactly
      * three color components, are converted by SwingFXUtils.toFXImage instead.
      */
     final WritableImage bImageToWImage(final BufferedImage buffImg) {
        if (buffImg == null) return null;
        int iWidth = buffImg.getWidth();
        int iHeight = buffImg.getHeight();
        int imgDimsArea = iWidth * iHeight;
        WritableImage wImg = new WritableImage(iWidth, iHeight);
        PixelWriter pWriter = wImg.getPixelWriter();
        PixelFormat.Type wImgPType = pWriter.getPixelFormat().getType();
        if ((wImgPType != PixelFormat.Type.BYTE_BGRA) && (wImgPType != PixelFormat.Type.BYTE_BGRA_PRE) &&
                (wImgPType != PixelFormat.Type.INT_ARGB) && (wImgPType != PixelFormat.Type.INT_ARGB_PRE))
            return null;

        ColorModel colorModel = buffImg.getColorModel();
        if (colorModel.getColorSpace().getType() != ColorSpace.TYPE_RGB) {
            return SwingFXUtils.toFXImage(buffImg, null);
        }
        int numColorComponents = colorModel.getNumColorComponents();
        int numComponents = colorModel.getNumComponents();
        if (numColorComponents != 3) {
            return SwingFXUtils.toFXImage(buffImg, null);
        }

        Raster raster = buffImg.getRaster();
        SampleModel sampleModel = raster.getSampleModel();
        int bOffsets[] = null;
        int bIndices[] = null;
        int bOffsBankNum = -1;
        // bOffsBankNum becomes the highest bank index of any band, or stays -1 when the sample
        // model is not a ComponentSampleModel; 0 means every band sits in bank 0, which the fast
        // path requires.
        if (sampleModel instanceof ComponentSampleModel) {
            ComponentSampleModel componentSM = (ComponentSampleModel)sampleModel;
            bOffsets = componentSM.getBandOffsets();

            bIndices = componentSM.getBankIndices();
            if (bIndices != null && bIndices.length > 0) {
                bOffsBankNum = 0;
                for (int b : bIndices)
                    bOffsBankNum = Math.max(bOffsBankNum, b);
            }
        }
        // Fast path: interleaved byte data in a single bank
        if ((colorModel instanceof ComponentColorModel) && (sampleModel instanceof PixelInterleavedSampleModel) &&
            (sampleModel.getDataType() == DataBuffer.TYPE_BYTE) && (bOffsBankNum == 0)) {
            // Pixel p starts at p times the component count (3 or 4) and band k lies at
            // bOffsets[k] within it, so rows are taken as packed back to back from element 0.
            // Bands 0, 1, 2 are red, green, blue and band 3 alpha; for a TYPE_3BYTE_BGR
            // BufferedImage the offsets are {2, 1, 0}, so red is read from the third byte of each
            // pixel.
            byte[] data = ((DataBufferByte)raster.getDataBuffer()).getData();
            int b0Offset = bOffsets[0];
            int b1Offset = bOffsets[1];
            int b2Offset = bOffsets[2];
            int bOffsIndex = 0;

            if ((wImgPType == PixelFormat.Type.BYTE_BGRA) || (wImgPType == PixelFormat.Type.BYTE_BGRA_PRE)) {
                // One direct native-order buffer of width × height × 4 bytes receives each pixel
                // as blue, green, red, alpha, matching the BGRA formats written at the end.
                ByteBuffer buf8 = ByteBuffer.allocateDirect(iWidth * iHeight * 4).order(ByteOrder.nativeOrder());
                if (numComponents == 3) {
                    for (int p = 0; p < imgDimsArea; ++p) {
                        buf8.put(data[bOffsIndex + b2Offset]);
                        buf8.put(data[bOffsIndex + b1Offset]);
                        buf8.put(data[bOffsIndex + b0Offset]);
                        // With three components there is no alpha, so each pixel is written fully
                        // opaque.
                        buf8.put((byte)0xFF);
                        bOffsIndex += 3;
                    }
                }
                else {
                    int b3Offset = bOffsets[3];
                    if (wImgPType == PixelFormat.Type.BYTE_BGRA) {
                        for (int p = 0; p < imgDimsArea; ++p) {
                            buf8.put(data[bOffsIndex + b2Offset]);
                            buf8.put(data[bOffsIndex + b1Offset]);
                            buf8.put(data[bOffsIndex + b0Offset]);
                            buf8.put(data[bOffsIndex + b3Offset]);
                            bOffsIndex += 4;
                        }
                    }
                    else {
                        for (int p = 0; p < imgDimsArea; ++p) {
                            int b2 = data[bOffsIndex + b2Offset] & 0xFF;
                            int b1 = data[bOffsIndex + b1Offset] & 0xFF;
                            int b0 = data[bOffsIndex + b0Offset] & 0xFF;
                            int b3 = data[bOffsIndex + b3Offset] & 0xFF;
                            bOffsIndex += 4;
                            // Premultiplied output scales each color by alpha/255 rounded to
                            // nearest: color 200 with alpha 128 gives (25600 + 127) / 255 = 100.
                            // Alpha 255 and 0 are shortcuts that produce the same bytes as the
                            // formula.
                            if (b3 == 0xFF) {
                                buf8.put((byte)b2);
                                buf8.put((byte)b1);
                                buf8.put((byte)b0);
                                buf8.put((byte)b3);
                            }
                            else if (b3 == 0x00) {
                                buf8.put((byte)0x00);
                                buf8.put((byte)0x00);
                                buf8.put((byte)0x00);
                                buf8.put((byte)0x00);
                            }
                            else {
                                buf8.put((byte)(((b2*b3)+127)/255));
                                buf8.put((byte)(((b1*b3)+127)/255));
                                buf8.put((byte)(((b0*b3)+127)/255));
                                buf8.put((byte)b3);
                            }
                        }
                    }
                }
                // Position is reset before setPixels reads the buffer; the scanline stride is
                // width × 4, counted in bytes.
                buf8.position(0);
                PixelFormat<ByteBuffer> bPixelFormat = PixelFormat.getByteBgraPreInstance();
                if (wImgPType == PixelFormat.Type.BYTE_BGRA)
                    bPixelFormat = PixelFormat.getByteBgraInstance();
                pWriter.setPixels(0, 0, iWidth, iHeight, bPixelFormat, buf8, iWidth * 4);
            }
            else if ((wImgPType == PixelFormat.Type.INT_ARGB) || (wImgPType == PixelFormat.Type.INT_ARGB_PRE)) {
                // Each pixel becomes one int with alpha in bits 24–31, red 16–23, green 8–15 and
                // blue 0–7; the stride passed to setPixels is counted in ints, hence iWidth.
                IntBuffer buf32 = ByteBuffer.allocateDirect(iWidth * iHeight * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
                if (numComponents == 3) {
                    for (int p = 0; p < imgDimsArea; ++p) {
                        int iValue = 0xFF000000 | ((data[bOffsIndex + b0Offset] & 0xFF) << 16) |
                                     ((data[bOffsIndex + b1Offset] & 0xFF) << 8) |
                                     ((data[bOffsIndex + b2Offset] & 0xFF));
                        buf32.put(iValue);
                        bOffsIndex += 3;
                    }
                }
                else {
                    int b3Offset = bOffsets[3];
                    if (wImgPType == PixelFormat.Type.INT_ARGB) {
                        for (int p = 0; p < imgDimsArea; ++p) {
                            int iValue = ((data[bOffsIndex + b3Offset] & 0xFF) << 24) |
                                         ((data[bOffsIndex + b0Offset] & 0xFF) << 16) |
                                         ((data[bOffsIndex + b1Offset] & 0xFF) << 8) |
                                         ((data[bOffsIndex + b2Offset] & 0xFF));
                            buf32.put(iValue);
                            bOffsIndex += 4;
                        }
                    }
                    else {
                        for (int p = 0; p < imgDimsArea; ++p) {
                            int b3 = data[bOffsIndex + b3Offset] & 0xFF;
                            int b0 = data[bOffsIndex + b0Offset] & 0xFF;
                            int b1 = data[bOffsIndex + b1Offset] & 0xFF;
                            int b2 = data[bOffsIndex + b2Offset] & 0xFF;
                            bOffsIndex += 4;
                            if (b3 == 0xFF) {
                                int iValue = ((b3 & 0xFF) << 24) | ((b0 & 0xFF) << 16) |
                                             ((b1 & 0xFF) << 8) | ((b2 & 0xFF));
                                buf32.put(iValue);
                            }
                            else if (b3 == 0x00) {
                                buf32.put(0x00000000);
                            }
                            else {
                                // Same rounded premultiplication as the byte branch, packed into
                                // one int.
                                int iValue = ((b3 & 0xFF) << 24) |
                                             ((((b0*b3)+127)/255) << 16) |
                                             ((((b1*b3)+127)/255) << 8) |
                                             (((b2*b3)+127)/255);
                                buf32.put(iValue);
                            }
                        }
                    }
                }
                buf32.position(0);
                PixelFormat<IntBuffer> iPixelFormat = PixelFormat.getIntArgbPreInstance();
                if (wImgPType == PixelFormat.Type.INT_ARGB)
                    iPixelFormat = PixelFormat.getIntArgbInstance();
                pWriter.setPixels(0, 0, iWidth, iHeight, iPixelFormat, buf32, iWidth);
            }
        }
        else {
            // Generic path, one pixel at a time through the color model. Any other DataBuffer type,
            // such as TYPE_SHORT, throws.
            int rBandCount = raster.getNumBands();
            int rBufferDataType = raster.getDataBuffer().getDataType();
            // pixels holds one element per band and is reused by getDataElements for every pixel.
            Object pixels = null;
            switch(rBufferDataType) {
                case DataBuffer.TYPE_BYTE:
                    pixels = new byte[rBandCount];
                    break;
                case DataBuffer.TYPE_USHORT:
                    pixels = new short[rBandCount];
                    break;
                case DataBuffer.TYPE_INT:
                    pixels = new int[rBandCount];
                    break;
                case DataBuffer.TYPE_FLOAT:
                    pixels = new float[rBandCount];
                    break;
                case DataBuffer.TYPE_DOUBLE:
                    pixels = new double[rBandCount];
                    break;
                default:
                    throw new IllegalArgumentException("Unknown data buffer type: " + rBufferDataType);
            }
            if ((wImgPType == PixelFormat.Type.BYTE_BGRA) || (wImgPType == PixelFormat.Type.BYTE_BGRA_PRE)) {
                ByteBuffer buf8 = ByteBuffer.allocateDirect(iWidth * iHeight * 4).order(ByteOrder.nativeOrder());
                if (numComponents == 3) {
                    for (int yIndex = 0; yIndex < iHeight; ++yIndex) {
                        for (int xIndex = 0; xIndex < iWidth; ++xIndex) {
                            pixels = raster.getDataElements(xIndex, yIndex, pixels);
                            // getRGB returns a non-premultiplied ARGB int in the default sRGB
                            // space, so here b0 is blue (the low byte) and b2 red, written in that
                            // order as BGRA.
                            int iValue = colorModel.getRGB(pixels);
                            int b0 = iValue & 0xFF;
                            int b1 = (iValue & 0xFF00) >> 8;
                            int b2 = (iValue & 0xFF0000) >> 16;
                            byte b3 = (byte)0xFF;
                            buf8.put((byte)b0);
                            buf8.put((byte)b1);
                            buf8.put((byte)b2);
                            buf8.put(b3);
                        }
                    }
                }
                else {
                    if (wImgPType == PixelFormat.Type.BYTE_BGRA) {
                        for (int yIndex = 0; yIndex < iHeight; ++yIndex) {
                            for (int xIndex = 0; xIndex < iWidth; ++xIndex) {
                                pixels = raster.getDataElements(xIndex, yIndex, pixels);
                                int iValue = colorModel.getRGB(pixels);
                                int b0 = iValue & 0xFF;
                                int b1 = (iValue & 0xFF00) >> 8;
                                int b2 = (iValue & 0xFF0000) >> 16;
                                // The arithmetic shift sign-extends, but the cast to byte keeps
                                // only the alpha bits.
                                byte b3 = (byte)((iValue & 0xFF000000) >> 24);
                                buf8.put((byte)b0);
                                buf8.put((byte)b1);
                                buf8.put((byte)b2);
                                buf8.put(b3);
                            }
                        }
                    }
                    else {
                        for (int yIndex = 0; yIndex < iHeight; ++yIndex) {
                            for (int xIndex = 0; xIndex < iWidth; ++xIndex) {
                                pixels = raster.getDataElements(xIndex, yIndex, pixels);
                                int iValue = colorModel.getRGB(pixels);
                                // In this branch b0 is red and b2 blue, the reverse of the
                                // branches above; the unsigned shift keeps alpha within 0–255 for
                                // the comparisons below.
                                int b3 = (iValue & 0xFF000000) >>> 24;
                                int b0 = (iValue & 0xFF0000) >> 16;
                                int b1 = (iValue & 0xFF00) >> 8;
                                int b2 = iValue & 0xFF;
                                if (b3 == 0xFF) {
                                    buf8.put((byte)b2);
                                    buf8.put((byte)b1);
                                    buf8.put((byte)b0);
                                    buf8.put((byte)b3);
                                }
                                else if (b3 == 0x00) {
                                    buf8.put((byte)0x00);
                                    buf8.put((byte)0x00);
                                    buf8.put((byte)0x00);
                                    buf8.put((byte)0x00);
                                }
                                else {
                                    buf8.put((byte)(((b2*b3)+127)/255));
                                    buf8.put((byte)(((b1*b3)+127)/255));
                                    buf8.put((byte)(((b0*b3)+127)/255));
                                    buf8.put((byte)b3);
                                }
                            }
                        }
                    }
                }
                buf8.position(0);
                PixelFormat<ByteBuffer> bPixelFormat = PixelFormat.getByteBgraPreInstance();
                if (wImgPType == PixelFormat.Type.BYTE_BGRA)
                    bPixelFormat = PixelFormat.getByteBgraInstance();
                pWriter.setPixels(0, 0, iWidth, iHeight, bPixelFormat, buf8, iWidth * 4);
            }
            else if ((wImgPType == PixelFormat.Type.INT_ARGB) || (wImgPType == PixelFormat.Type.INT_ARGB_PRE)) {
                IntBuffer buf32 = ByteBuffer.allocateDirect(iWidth * iHeight * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
                if (numComponents == 3) {
                    for (int yIndex = 0; yIndex < iHeight; ++yIndex) {
                        for (int xIndex = 0; xIndex < iWidth; ++xIndex) {
                            pixels = raster.getDataElements(xIndex, yIndex, pixels);
                            int iValue = colorModel.getRGB(pixels);
                            // ORing in 0xFF000000 forces full opacity, since three components
                            // carry no alpha.
                            buf32.put(iValue | 0xFF000000);
                        }
                    }
                }
                else {
                    if (wImgPType == PixelFormat.Type.INT_ARGB) {
                        for (int yIndex = 0; yIndex < iHeight; ++yIndex) {
                            for (int xIndex = 0; xIndex < iWidth; ++xIndex) {
                                pixels = raster.getDataElements(xIndex, yIndex, pixels);
                                int iValue = colorModel.getRGB(pixels);
                                // The non-premultiplied getRGB value already matches INT_ARGB and
                                // is stored unchanged.
                                buf32.put(iValue);
                            }
                        }
                    }
                    else {
                        int yIndex, xIndex;
                        for (yIndex = 0; yIndex < iHeight; ++yIndex) {
                            for (xIndex = 0; xIndex < iWidth; ++xIndex) {
                                pixels = raster.getDataElements(xIndex, yIndex, pixels);
                                int iValue = colorModel.getRGB(pixels);
                                int b3 = (iValue & 0xFF000000) >>> 24;
                                int b0 = (iValue & 0xFF0000) >> 16;
                                int b1 = (iValue & 0xFF00) >> 8;
                                int b2 = iValue & 0xFF;
                                if (b3 == 0xFF) {
                                    iValue = ((b3 & 0xFF) << 24) | ((b0 & 0xFF) << 16) |
                                                 ((b1 & 0xFF) << 8) | ((b2 & 0xFF));
                                    buf32.put(iValue);
                                }
                                else if (b3 == 0x00) {
                                    buf32.put(0x00000000);
                                }
                                else {
                                    // Same rounded premultiplication as the byte branch, with red,
                                    // green and blue packed back into one int.
                                    iValue = ((b3 & 0xFF) << 24) |
                                                 ((((b0*b3)+127)/255) << 16) |
                                                 ((((b1*b3)+127)/255) << 8) |
                                                 (((b2*b3)+127)/255);
                                    buf32.put(iValue);
                                }
                            }
                        }
                    }
                }
                buf32.position(0);
                PixelFormat<IntBuffer> iPixelFormat = PixelFormat.getIntArgbPreInstance();
                if (wImgPType == PixelFormat.Type.INT_ARGB)
                    iPixelFormat = PixelFormat.getIntArgbInstance();
                pWriter.setPixels(0, 0, iWidth, iHeight, iPixelFormat, buf32, iWidth);
            }
        }
        // Returns the filled image; the direct pixel buffers are local to this call.
        return wImg;
    }
}
