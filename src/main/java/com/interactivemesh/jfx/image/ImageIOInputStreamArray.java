package com.interactivemesh.jfx.image;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * 
 * It reads a byte data from a byte array.
 * 
 */
final class ImageIOInputStreamArray extends ImageInputStreamImpl {

	/**
	 * Only the first limit bytes of buffer are readable, and the array may be longer. limit stays
	 * -1 until setup.
	 */
	private byte[] buffer = null;
	private int limit = -1;
	
	/**
	 * Debug output switch. Only false is ever assigned here.
	 */
	private boolean doPrint = false;

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////

	ImageIOInputStreamArray() {
	}

	////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////

	void setup(byte[] newArray, int newLimit, ByteOrder byteOrder) {
		buffer = newArray;
		limit = newLimit;
		this.setByteOrder(byteOrder);
		if (doPrint) {
			System.out.println("ImageIOInputStreamArray setup length = " + newArray.length + " / limit = " + limit);
		}
		// Resetting the inherited positions lets one instance be reused for each new image.
		bitOffset = 0;
		flushedPos = 0;
		streamPos = 0;
	}

	void clear() {
		buffer = null;		
	}

	public void close() throws IOException {
		clear();
		super.close();
	}

	////////////////////////////////////////////////////////////////////////////
	// ImageInputStream Interface
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the number of readable bytes.
	 *
	 * @return the limit of the byte array
	 */
	public long length() {
		// Before setup this returns -1.
		return limit;
	}

	/**
	 * Returns true since the data is held in memory.
	 *
	 * @return true
	 */
	public boolean isCached() {
		return true;
	}

	/**
	 * Returns true since the data is held in memory.
	 *
	 * @return true
	 */
	public boolean isCachedMemory() {
		return true;
	}

	/**
	 * Returns false since nothing is cached on disk.
	 *
	 * @return false
	 */
	public boolean isCachedFile() {
		return false;
	}

	/**
	 * Returns a single byte from the stream as an int between 0 and 255.
	 * The bit offset within the stream is reset to zero.
	 * If no byte is available because the end of the stream has been
	 * reached, -1 is returned.
	 *
	 * @ An I/O error occurs.
	 */
	public int read() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStreamArray read() !");
		}
		bitOffset = 0;
		if (streamPos < limit) {
			return buffer[(int) streamPos++] & 0xff;
		} else {
			return -1;
		}
	}

	/**
	 * Reads up to len bytes of data from this input stream into an array of
	 * bytes. If len is zero, no bytes are read and 0 is returned.
	 *
	 * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
	 *
	 * @param b The buffer into which the data is read.
	 * @param off  The start offset in array b at which the data is written.
	 * @param len  The maximum number of bytes to read.
	 *
	 * @ If b is null.
	 * @ If off is negative, len is negative, or off+len is
	 * greater than the length of the array b.
	 * @An I/O error occurs.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStreamArray read(byte[] b, int off, int len) len = " + len);
		}
		if (b == null) {
			throw new NullPointerException("b == null");
		} else if (off < 0 || len < 0 || off+len > b.length) {
			throw new IndexOutOfBoundsException("((off < 0) || (len < 0) || (off + len > b.length)) b.length/off/len=)" 
					+ b.length + "/" + off + "/" + len);
		}

		if (len == 0) {
			return 0;
		}
		
		bitOffset = 0;
		// The end check comes after the zero-length check, so a read of len 0 at the end of data
		// still returns 0.
		if (streamPos >= limit) {
			return -1;
		}

		int pos = (int)streamPos;
		// The read is cut to what is left before limit. Example: with limit 100, position 90 and
		// len 32, 10 bytes are copied and 10 is returned.
		if (len > (limit-pos)) {
			len = (limit-pos);
		}
		
		int lim = off + len;
		for (int i = off; i < lim; i++) {
			b[i] = buffer[pos++];
		}

		streamPos = pos;

		return len;
	}

}
