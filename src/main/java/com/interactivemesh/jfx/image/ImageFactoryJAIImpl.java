package com.interactivemesh.jfx.image;

import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.scene.image.WritableImage;

import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

/**
 * 
 * ImageFactoryJAIImpl provides methods to read TIFF image data.
 * <p>
 * This class uses JAI packages.
 * 
 */
final class ImageFactoryJAIImpl extends ImageFactoryImpl {

	/**
	 * Each stream is created on the first TIFF read of its kind and reused for later reads.
	 * close() releases both.
	 */
	private TifArrayStream tiffArrayStream = null;
	private TifBufferStream tiffBufferStream = null;

	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	@Override
	void close() {
		// super.close() runs first. Then each stream is closed and set to null, so the next read
		// creates a new one.
		super.close();
		try {
			if (this.tiffArrayStream != null) {
				this.tiffArrayStream.close();
				this.tiffArrayStream = null;
			}
			if (this.tiffBufferStream != null) {
				this.tiffBufferStream.close();
				this.tiffBufferStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	WritableImage readImage(String ext, URL url, InputStream inputStream) throws IOException {
		// The extension match ignores case, so "TIF" and "Tiff" also go to JAI.
		if (ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) {
			// For TIF image.
			return readTifImage(url, inputStream);
		} else {
			// For other type image.
			return super.readImage(ext, url, inputStream);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Reads a TIFF format image.
	 * First, it loads the image data into a byte array or a ByteBuffer and sets up
	 * a TifArrayStream or TifBufferStream object for reading it.
	 * Next, calls createTiff to decode the image.
	 * Finally, it clears the stream.
	 * 
	 * @param url
	 * @param inputStream
	 * @return WritableImage, or null if no image data was set up
	 * @throws IOException
	 */
	private WritableImage readTifImage(URL url, InputStream inputStream) throws IOException {

		WritableImage image = null;
		ImageData type = super.setupImageBuffer(url, inputStream);
		// Any type other than ARRAY or BUFFER leaves image null, and the caller receives null.
		if (type == ImageData.ARRAY) {
			if (tiffArrayStream == null) {
				tiffArrayStream = new TifArrayStream();
			}
			tiffArrayStream.setup(currImageArray, currImageArrayLimit);
			image = createTiff(tiffArrayStream);
			// The stream is cleared only after createTiff returns, because decoding reads from it
			// until getAsBufferedImage completes.
			tiffArrayStream.clear();
		} else if (type == ImageData.BUFFER) {
			if (tiffBufferStream == null) {
				tiffBufferStream = new TifBufferStream();
			}
			tiffBufferStream.setup(currImageBuffer);
			image = createTiff(tiffBufferStream);
			tiffBufferStream.clear();
		}
		return image;
	}

	/**
	 * It uses the JAI "TIFF" operation for decoding the TIFF image
	 * and converts the result to a WritableImage.
	 * 
	 * @param SeekableStream stream
	 * @return WritableImage
	 * @throws IOException
	 */
	private WritableImage createTiff(SeekableStream stream) throws IOException {

		Object page = null;
		RenderingHints hints = null;
		TIFFDecodeParam param = new TIFFDecodeParam();
		ParameterBlockJAI pbj = new ParameterBlockJAI("TIFF", "rendered");
		pbj.setParameter("stream", stream);
		pbj.setParameter("param", param);
		pbj.setParameter("page", page);
		// JAI builds the operation lazily, so the stream is actually decoded when the pixels are
		// requested on the next line.
		RenderedOp ro = JAI.create("TIFF", pbj, hints);
		BufferedImage bufferedImage = ro.getAsBufferedImage();
		return bImageToWImage(bufferedImage);
	}

}
