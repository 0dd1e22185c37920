package com.interactivemesh.jfx.image;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Stack;

import javax.imageio.IIOException;
import javax.imageio.stream.IIOByteBuffer;
import javax.imageio.stream.ImageInputStream;

/**
 * 
 * It reads a byte data from a ByteBuffer.
 * 
 */
final class ImageIOInputStreamBuffer implements ImageInputStream {

	////////////////////////////////////////////////////////////////////////////
	// Member Variables
	////////////////////////////////////////////////////////////////////////////

	private Stack<Long> markByteStack = null;
	private Stack<Integer> markBitStack = null;
	private boolean isClosed = false;

	private ByteBuffer buffer = null;
	private int bufferSize = -1;
	
	private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

	/**
	 * This holds the bit position 0..7 within the current byte. Every byte-level read and every
	 * seek resets it to 0.
	 */
	private int bitOffset = 0;
	/**
	 * This is the lower bound for seek and reset, and setup sets it back to 0.
	 */
	private long flushedPos = 0;
	
	/**
	 * Debug output switch. Only false is ever assigned here.
	 */
	private boolean doPrint = false;

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////

	ImageIOInputStreamBuffer() {
	}

	////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////

	void setup(ByteBuffer buff, ByteOrder byteOrder) {
		buffer = buff;
		// This sets the order on the caller's ByteBuffer object itself, so all its multi-byte
		// getters follow it.
		buffer.order(byteOrder);
		this.byteOrder = byteOrder;
		// length() reports this count taken at setup time, and later reads do not change it.
		bufferSize = buffer.remaining();
		// Fresh mark stacks and a cleared closed flag let one instance be reused for each image.
		markByteStack = new Stack<Long>();
		markBitStack = new Stack<Integer>();
		isClosed = false;
		bitOffset = 0;
		flushedPos= 0;
	}

	void clear() {
		buffer = null;		
	}

	////////////////////////////////////////////////////////////////////////////
	// ImageInputStream Interface
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the desired byte order of this ImageInputStream to byteOrder.
	 *
	 * @param byteOrder - either ByteOrder.BIG_ENDIAN or ByteOrder.LITTLE_ENDIAN.
	 */
	public void setByteOrder(ByteOrder byteOrder) {
		if (doPrint) {
			System.out.println("ImageIOInputStream setByteOrder byteOrder = " + byteOrder);
		}
		this.byteOrder = byteOrder;
		// This requires setup first, since buffer is null before setup and again after clear or
		// close.
		buffer.order(byteOrder);
	}

	/**
	 * Returns the byte order in which multibyte quantities will be assembled from the underlying byte-based source.
	 *
	 * @return - either ByteOrder.BIG_ENDIAN or ByteOrder.LITTLE_ENDIAN.
	 */
	public ByteOrder getByteOrder() {
		if (doPrint) {
			System.out.println("ImageIOInputStream getByteOrder() !");
		}
		return byteOrder;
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
			System.out.println("ImageIOInputStream read() !");
		}
		bitOffset = 0;
		// At end of data this returns -1. readByte and the typed reads throw EOFException instead.
		if (buffer.position() < buffer.limit()) {
			return buffer.get() & 0xff;
		} else {
			return -1;
		}
	}

	/**
	 * Reads up to b.length bytes of data from this input stream into an
	 * array of bytes.
	 *
	 * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
	 *
	 * @param b  The buffer into which the data is read.
	 *
	 * @ If b is null.
	 * @An I/O error occurs.
	 */
	public int read(byte[] b) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream read(byte[] b) !");
		}
		return read(b, 0, b.length);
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
			System.out.println("ImageIOInputStream read(byte[] b, int off, int len) len = " + len);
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
		// The end check follows the zero-length check, so len 0 at end of data still returns 0.
		if (buffer.position()>= buffer.limit()) {
			return -1;
		}

		// Short reads are normal here, because len is cut to what remains. Example: with 3 bytes
		// left, a request for 10 returns 3.
		if (len > buffer.remaining()) {
			len = buffer.remaining();
		}
		
		buffer.get(b, off, len);

		return len;
	}

	/**
	 * Reads up to len bytes of data from this input stream into the given
	 * IIOByteBuffer.
	 *
	 * @param buffer A IIOByteBuffer that will be used to hold the returned data.
	 * @param len  The maximum number of bytes to read.
	 *
	 * @ If len is negative.
	 * @ If buffer is null.
	 * @ If an I/O error occurs.
	 */
	public void readBytes(IIOByteBuffer buffer, int len) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readBytes(IIOByteBuffer buf, int len) !");
		}
		bitOffset = 0;
		if (len < 0) {
			throw new IndexOutOfBoundsException("len < 0!");
		} else if (buffer == null) {
			throw new NullPointerException("buf == null!");
		}
		
		// A new array of len bytes is allocated on each call. The IIOByteBuffer's length is set to
		// the count actually read, not to len.
		byte[] b = new byte[len];
		int bytesRead = read(b, 0, len);
		buffer.setData(b);
		buffer.setOffset(0);
		buffer.setLength(bytesRead);	
	}

	/**
	 * Reads a byte from the stream, returns true if it is non-zero.
	 *
	 * @return true or false.
	 *
	 * @ If there is no byte left.
	 * @ If an I/O error occurs.
	 */
	public boolean readBoolean() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readBoolean() !");
		}
		return readUnsignedByte() != 0;
	}

	/**
	 * Reads a signed 8-bit value from the stream and returns it as a byte.
	 * The bit offset within the stream is reset to zero.
	 * 
	 * @return A signed 8-bit byte. 
	 *
	 * @ If there is no input byte available.
	 * @ If an I/O error occurs.
	 */
	public byte readByte() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readByte() !");
		}
		// Remaining data is checked first, so a failed read leaves the position where it was. The
		// other typed reads follow the same rule.
		if (buffer.remaining() < 1) {
			throw new EOFException("(buffer.remaining() < 1)");
		} else {
			bitOffset = 0;
			return buffer.get();		
		}
	}

	/**
	 * Reads an unsigned 8-bit value from the stream and returns it as an int.
	 * The bit offset within the stream is reset to zero.
	 * 
	 * @return A unsigned 8-bit byte. 
	 *
	 * @ If there is no input byte available.
	 * @ If an I/O error occurs.
	 */
	public int readUnsignedByte() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readUnsignedByte() !");
		}
		if (buffer.remaining() < 1) {
			throw new EOFException("(buffer.remaining() < 1)");
		} else {
			bitOffset = 0;		
			return buffer.get() & 0xff;
		}
	}

	
	/**
	 * Reads a signed 16-bit integer from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return A signed 16-bit integer. 
	 *
	 * @ If the stream contains fewer than 2 bytes.
	 * @ If an I/O error occurs.
	 */
	public short readShort() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readShort() !");
		}
		if (buffer.remaining() < 2) {
			throw new EOFException("(buffer.remaining() < 2)");
		} else {
			bitOffset = 0;
			return buffer.getShort();
		}
	}

	/**
	 * Reads an unsigned 16-bit integer from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return An unsigned 16-bit integer. 
	 *
	 * @ If the stream contains fewer than 2 bytes.
	 * @ If an I/O error occurs.
	 */
	public int readUnsignedShort() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readUnsignedShort() !");
		}
		if (buffer.remaining() < 2) {
			throw new EOFException("(buffer.remaining() < 2)");
		} else {
			bitOffset = 0;
			// The mask maps a negative short to 0..65535. Bytes FF FF give 65535.
			return buffer.getShort() & 0xffff;
		}
	}

	/**
	 * Reads a Unicode character from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return A 16-bit Unicode character. 
	 *
	 * @ If the stream contains fewer than 2 bytes.
	 * @ If an I/O error occurs.
	 */
	public char readChar() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readChar() !");
		}
		if (buffer.remaining() < 2) {
			throw new EOFException("(buffer.remaining() < 2)");
		} else {
			bitOffset = 0;
			return buffer.getChar();
		}
	}

	/**
	 * Reads a signed 32-bit integer from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return A signed 32-bit integer.
	 *
	 * @ If the stream contains fewer than 4 bytes.
	 * @ If an I/O error occurs.
	 */
	public int readInt() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readInt() !");
		}
		if (buffer.remaining() < 4) {
			throw new EOFException("(buffer.remaining() < 4)");
		} else {
			bitOffset = 0;
			return  buffer.getInt();
		}
	}

	/**
	 * Reads an unsigned 32-bit integer from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return An unsigned 32-bit integer.
	 *
	 * @ If the stream contains fewer than 4 bytes.
	 * @ If an I/O error occurs.
	 */
	public long readUnsignedInt() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readUnsignedInt() !");
		}
		if (buffer.remaining() < 4) {
			throw new EOFException("(buffer.remaining() < 4)");
		} else {
			bitOffset = 0;
			// The mask keeps the low 32 bits. Bytes FF FF FF FF read as int -1 and return
			// 4294967295.
			return buffer.getInt() & 0xffffffffL;
		}
	}

	/**
	 * Reads a signed 64-bit integer from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return A signed 64-bit integer. 
	 *
	 * @ If the stream contains fewer than 8 bytes.
	 * @ If an I/O error occurs.
	 */
	public long readLong() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readLong() !");
		}
		if (buffer.remaining() < 8) {
			throw new EOFException("(buffer.remaining() < 8)");
		} else {
			bitOffset = 0;
			return buffer.getLong();
		}
	}

	/**
	 * Reads a 32-bit float from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return A float. 
	 *
	 * @ If the stream contains fewer than 4 bytes.
	 * @ If an I/O error occurs.
	 */
	public float readFloat() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readFloat() !");
		}
		if (buffer.remaining() < 4) {
			throw new EOFException("(buffer.remaining() < 4)");
		} else {
			bitOffset = 0;
			return buffer.getFloat();
		}
	}

	/**
	 * Reads a 64-bit double from the stream, using the byte order
	 * given by the Interface method ImageInputStream#getByteOrder().
	 * The bit offset within the stream is reset to zero.
	 *
	 * @return A double. 
	 *
	 * @ If the stream contains fewer than 8 bytes.
	 * @ If an I/O error occurs.
	 */
	public double readDouble() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readDouble() !");
		}
		if (buffer.remaining() < 8) {
			throw new EOFException("(buffer.remaining() < 8)");
		} else {
			bitOffset = 0;
			return buffer.getDouble();
		}
	}

	/**
	 * Reads the next line of text from the input stream. It reads successive
	 * bytes, interpreting each byte as a single Unicode character, until it
	 * encounters a line terminator or end of file; the characters read are
	 * then returned as a String. Note that because this method processes
	 * bytes, it does not support input of the full Unicode character set.
	 *
	 * <p> If end of file is encountered before even one byte can be read,
	 * then null is returned. Otherwise, each byte that is read is converted
	 * to type char and appended to a StringBuffer that is returned as the
	 * value of this method. If a line terminator is encountered before end
	 * of file is reached, then the line terminator is skipped and the string
	 * is returned. If end of file is encountered before a line terminator
	 * is encountered, then the string containing the characters
	 * read from the stream is returned. Line terminators are
	 * <code>'&#92;n'</code> (<code>&#92;u000A</code>) and
	 * <code>'&#92;r'</code> (<code>&#92;u000D</code>).
	 * A <code>'&#92;n'</code> that
	 * follows a <code>'&#92;r'</code> is skipped.
	 *
	 * @return A String containing the contents of the line, excluding the line terminator, or null if the end of the stream has been reached.
	 *
	 * @ If an I/O error occurs.
	 */
	public String readLine() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readLine() !");
		}
		StringBuffer strbuf = new StringBuffer();
		int ch = -1;
		boolean eol = false;
		while (!eol) {
			switch (ch = this.read()) {
			case -1:
			case '\n':
				eol = true;
				break;                
			case '\r':
				eol = true;
				// A lone '\r' followed by another byte steps back, so that byte starts the next
				// line. "\r\n" is consumed as a single terminator.
				long curPos = getStreamPosition();
				if (read() != '\n') {
					seek(curPos);
				}
				break;               
			default:
				strbuf.append((char)ch);
				break;
			}
		}
		// null is returned only when the stream ended before any byte was read. An empty line
		// returns "".
		if ((ch == -1) && (strbuf.length() == 0)) {
			return null;
		}
		return strbuf.toString();
	}

	/**
	 * Reads in a string that has been encoded using a modified
	 * UTF-8 format.
	 *
	 * @return A Unicode String.
	 *
	 * @ If an I/O error occurs.
	 */
	public String readUTF() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readUTF() !");
		}
		bitOffset = 0;
		// The caller's order is saved so it can be restored on both the normal and the exception
		// path.
		ByteOrder oldByteOrder = getByteOrder();
		// DataInputStream is always big endian.
		setByteOrder(ByteOrder.BIG_ENDIAN);
		String ret;
		try {
			// This reads a two-byte length and then that many bytes through this stream's own
			// methods.
			ret = DataInputStream.readUTF(this);
		} catch (IOException e) {
			setByteOrder(oldByteOrder);
			throw e;
		}
		setByteOrder(oldByteOrder);
		return ret;
	}

	/**
	 * Reads len bytes into b, starting at off.
	 *
	 * @The byte array into which data is read
	 * @The start offset of the data
	 * @The number of bytes to read
	 * 
	 * @ If len < 0 or off+len > b.length.
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If b is null.
	 */
	public void readFully(byte[] b, int off, int len) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(byte[] b, int off, int len) len = " + len);
		}
		// The (off + len) < 0 test catches int overflow. For example, off 1 and len
		// Integer.MAX_VALUE wrap to a negative sum that would pass the other checks.
		if ((off < 0) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > b.length!");
		}

		// Remaining data is checked before reading, so an EOFException consumes nothing and leaves
		// the position unchanged.
		if (len > buffer.remaining()) {
			throw new EOFException("(len > buffer.remaining())");
		}
		
		bitOffset = 0;
		buffer.get(b, off, len);
	}

	/**
	 * Reads b.length bytes into b.
	 * Internally, this method uses readFully(byte[] b, int off, int len).
	 *
	 * @The byte array into which data is read
	 * 
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If b is null.
	 */
	public void readFully(byte[] b) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(byte[] b) !");
		}
		readFully(b, 0, b.length);
	}

	/**
	 * Reads len shorts into s, starting at off.
	 *
	 * @The short array into which data is read
	 * @The start offset of the data
	 * @The number of shorts to read
	 * 
	 * @ If len < 0 or off+len > s.length.
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If s is null.
	 */
	public void readFully(short[] s, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || ((off + len) > s.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > s.length!");
		}
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(short[] s, int off, int len) len = " + len);
		}

		// Integer division ignores a trailing partial value. With 5 bytes remaining, at most 2
		// shorts fit.
		if (len > (buffer.remaining() / 2)) {
			throw new EOFException("(len > buffer.remaining()/2)");
		}

		bitOffset = 0;
		for (int i = 0; i < len; i++) {
			// Each value is assembled in the byte order last set on the ByteBuffer.
			s[off + i] = buffer.getShort();
		}
	}

	/**
	 * Reads len chars into c, starting at off.
	 *
	 * @The char array into which data is read
	 * @The start offset of the data
	 * @The number of chars to read
	 * 
	 * @ If len < 0 or off+len > c.length.
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If c is null.
	 */
	public void readFully(char[] c, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || ((off + len) > c.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > c.length!");
		}
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(char[] c, int off, int len) len = " + len);
		}

		if (len > buffer.remaining() / 2) {
			throw new EOFException("(len > buffer.remaining()/2)");
		}

		bitOffset = 0;
		for (int i = 0; i < len; i++) {
			c[off + i] = buffer.getChar();
		}
	}

	/**
	 * Reads len ints into i, starting at off.
	 *
	 * @The int array into which data is read
	 * @The start offset of the data
	 * @The number of ints to read
	 * 
	 * @ If len < 0 or off+len > i.length.
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If i is null.
	 */
	public void readFully(int[] i, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || ((off + len) > i.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > i.length!");
		}
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(int[] i, int off, int len) len = " + len);
		}

		// The same rule applies in 4-byte units. 7 bytes remaining allow only 1 int.
		if (len > (buffer.remaining() / 4)) {
			throw new EOFException("(len > buffer.remaining()/4)");
		}

		bitOffset = 0;
		for (int j = 0; j < len; j++) {
			i[off + j] = buffer.getInt();
		}
	}

	/**
	 * Reads len longs into l, starting at off.
	 *
	 * @The long array into which data is read
	 * @The start offset of the data
	 * @The number of longs to read
	 * 
	 * @ If len < 0 or off+len > l.length.
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If l is null.
	 */
	public void readFully(long[] l, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || ((off + len) > l.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > l.length!");
		}
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(long[] l, int off, int len) len = " + len);
		}

		// In 8-byte units, fewer than 8 remaining bytes allow no long at all.
		if (len > buffer.remaining() / 8) {
			throw new EOFException("(len > buffer.remaining()/8)");
		}

		bitOffset = 0;
		for (int i = 0; i < len; i++) {
			l[off + i] = buffer.getLong();
		}
	}

	/**
	 * Reads len floats into f, starting at off.
	 *
	 * @The float array into which data is read
	 * @The start offset of the data
	 * @The number of floats to read
	 * 
	 * @ If len < 0 or off+len > f.length.
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If f is null.
	 */
	public void readFully(float[] f, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || ((off + len) > f.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > f.length!");
		}
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(float[] f, int off, int len) len = " + len);
		}

		if (len > buffer.remaining() / 4) {
			throw new EOFException("(len > buffer.remaining()/4)");
		}

		bitOffset = 0;
		for (int i = 0; i < len; i++) {
			f[off + i] = buffer.getFloat();
		}
	}

	/**
	 * Reads len doubles into d, starting at off.
	 *
	 * @The double array into which data is read
	 * @The start offset of the data
	 * @The number of doubles to read
	 * 
	 * @ If len < 0 or off+len > d.length.
	 * @ If an I/O error occurs.
	 * @ If end-of-file
	 * @ If d is null.
	 */
	public void readFully(double[] d, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || ((off + len) > d.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > d.length!");
		}
		if (doPrint) {
			System.out.println("ImageIOInputStream readFully(double[] d, int off, int len) len = " + len);
		}

		if (len > (buffer.remaining() / 8)) {
			throw new EOFException("(len > buffer.remaining()/8)");
		}

		bitOffset = 0;
		for (int i = 0; i < len; i++) {
			d[off + i] = buffer.getDouble();
		}
	}

	/**
	 * Returns the current byte position of the stream. The next read will take place starting at this offset.
	 *
	 * @return A long containing the position of the stream.
	 *
	 * @ If an I/O error occurs.
	 */
	public long getStreamPosition() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream getStreamPosition() = " + buffer.position());
		}
		// This is the absolute position inside the ByteBuffer.
		return buffer.position();
	}

	/**
	 * Returns the current bit offset as an integer between 0 and 7.
	 *
	 * @return An int containing the bit offset.
	 *
	 * @ If an I/O error occurs.
	 */
	public int getBitOffset() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream getBitOffset() !");
		}
		return bitOffset;
	}

	/**
	 * Sets the bit offset to an integer between 0 and 7.
	 *
	 * @ If <code>bitOffset</code> is not between 0 and 7
	 * inclusive.
	 * @ If an I/O error occurs.
	 */
	public void setBitOffset(int bitOffset) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream setBitOffset(int bitOffset) !");
		}
		if (bitOffset >= 0 && bitOffset <= 7) {
			this.bitOffset = bitOffset;
		} else {
			throw new IllegalArgumentException("bitOffset must be betwwen 0 and 7!");
		}
	}

	/**
	 * Reads a single bit from the stream.
	 * 
	 * @exception EOFException
	 *              if the end of stream has been reached.
	 * @return the bit value, 0 or 1.
	 * @exception IOException
	 *              if an I/O error occurs.
	 */
	public int readBit() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readBit() !");
		}
		// Example: at bitOffset 0 the new offset is 1, the stream steps back over the byte, and a
		// right shift by 7 yields its top bit. At bitOffset 7 the new offset wraps to 0, so the
		// byte stays consumed and its lowest bit is returned.
		int newbit = (bitOffset + 1) & 0x7;
		int byt = read();
		if (byt == -1) {
			throw new EOFException();
		}
		if (newbit != 0) {
			this.seek(this.getStreamPosition() - 1);
			byt >>= (8 - newbit);
		}
		// This is assigned after seek, because both read and seek reset bitOffset to 0.
		this.bitOffset = newbit;
		return byt & 0x1;
	}

	/**
	 * Reads a sequence of 0 <= n <= 64 bits and returns long value representing them.
	 */
	public long readBits(int numBits) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream readBits(int numBits) !");
		}
		// Only 0 to 64 inclusive is accepted. A count of 0 returns 0 without moving the position
		// or the bit offset.
		if (numBits < 0 || numBits > 64) {
			throw new IllegalArgumentException();
		}

		if (numBits == 0) {
			return 0L;
		}

		// Bits still to be read, counted from the start of the current byte.
		int bitsToRead = numBits + bitOffset;
		// Example: bitOffset 3 and numBits 7 give bitsToRead 10. Two bytes (16 bits) are read and
		// bitsToRead ends at -6. The shift drops the 6 unread low bits, and the mask keeps 7 bits,
		// which excludes the 3 bits already consumed. newBitOffset is 2, so the stream steps back
		// one byte.
		int newBitOffset = (bitOffset + numBits) & 0x7;

		long bitsValue = 0L;

		while (bitsToRead > 0) {
			int val = read();
			if (val == -1) {
				throw new EOFException();
			}

			bitsValue = (bitsValue<<8)|val;
			bitsToRead -= 8;
		}

		// If the last byte was only partially consumed, seek back one byte
		if (newBitOffset != 0) {
			seek(getStreamPosition()-1L);
		}

		bitOffset = newBitOffset;

		// Drop the overshooting bits of the last byte and mask to numBits
		bitsValue >>>= -bitsToRead;
		// For numBits 64 the shift count is 0 and the mask keeps every bit.
		bitsValue = bitsValue & (-1L >>> (64-numBits));

		return bitsValue;
	}

	/**
	 * Returns the length of the stream, that is the number of bytes
	 * remaining in the buffer when it was set up.
	 *
	 * @return The length of the stream in bytes.
	 */
	public long length() {
		if (doPrint) {
			System.out.println("ImageIOInputStream length() !");
		}
		return this.bufferSize;
	}

	/**
	 * Advances the current stream position by the given number of bytes.
	 *
	 * @param n  The number of bytes to skip.
	 *
	 * @return The actual number of bytes skipped.
	 *
	 * @ If an I/O error occurs.
	 */
	public int skipBytes(int n) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream skipBytes(int n) !");
		}
		// seek clamps to the buffer limit, so near the end the returned count can be less than n.
		long pos = this.getStreamPosition();

		this.seek(pos + n);

		return (int) (this.getStreamPosition() - pos);
	}

	/**
	 * Advances the current stream position by the given number of bytes.
	 *
	 * @param n  The number of bytes to skip.
	 * 
	 * @return The actual number of bytes skipped.
	 *
	 * @ If an I/O error occurs.
	 */
	public long skipBytes(long n) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream skipBytes(long n) !");
		}
		long pos = getStreamPosition();
		seek(pos + n);
		return getStreamPosition() - pos;
	}

	/**
	 * Sets the current stream position to pos, at most to the buffer limit.
	 *
	 * @param pos - a long containing the desired file pointer position.
	 *
	 * @ If pos is smaller than the flushed position.
	 * @ If an I/O error occurs.
	 */
	public void seek(long pos) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream seek(long pos) pos = " + pos);
		}
		// Positions below the flushed position are rejected. Positions past the limit are clamped
		// to the limit instead.
		if (pos < flushedPos) {
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		}

		int newPos = Math.min((int)pos, this.buffer.limit());
		this.buffer.position(newPos);				
		// Every seek clears the bit offset, including the ones made from readBit and readBits.
		bitOffset = 0;
	}

	/**
	 * Marks a position in the stream to be returned to by a subsequent call to reset.
	 */
	public void mark() {
		if (doPrint) {
			System.out.println("ImageIOInputStream mark() !");
		}
		try {
			// The byte position and the bit offset are pushed together, and reset pops both.
			// getStreamPosition does not throw here.
			markByteStack.push(this.getStreamPosition());
			markBitStack.push(this.getBitOffset());
		} catch (IOException e) {
			// Do Nothing. It can not happen.
		}
	}

	/**
	 * Resets the current stream byte and bit positions from the stack
	 * of marked positions.  An IOException will be thrown if the 
	 * previous marked position has been flushed from the stream.
	 */
	public void reset() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream reset() !");
		}
		// reset with no outstanding mark does nothing.
		if (markByteStack.empty()) {
			return;
		}
		long pos = markByteStack.pop();
		if (pos < flushedPos) {
			throw new IIOException("Previous marked position has been discarded!");
		}
		this.seek(pos);
		this.setBitOffset(markBitStack.pop());
	}

	/**
	 * Discards the initial portion of the stream prior to the indicated 
	 * postion.  Attempting to seek to an offset within the flushed 
	 * region will cause an IndexOutOfBoundsException to be thrown.
	 *
	 * @param pos - a long containing the length of the stream prefix that may be flushed.
	 *
	 * @ If pos is smaller than the current flushed position.
	 * @ If pos is larger than the current stream position.
	 * @ If an I/O error occurs.
	 */
	public void flushBefore(long pos) throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream flushBefore(long pos) pos = " + pos);
		}
		if (pos < flushedPos) {
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		}

		// The flushed position only moves forward and never passes the current position.
		if (pos > getStreamPosition()) {
			throw new IndexOutOfBoundsException("pos > getStreamPosition()!");
		}

		this.flushedPos = pos;
	}

	/**
	 * Discards the initial portion of the stream prior to the current stream
	 * position.
	 * @throws IOException 
	 */
	public void flush() throws IOException {
		if (doPrint) {
			System.out.println("ImageIOInputStream flush() !");
		}
		this.flushBefore(this.getStreamPosition());
	}

	/**
	 * Returns the earliest position in the stream to which seeking may be 
	 * performed.  The return value will be the maximum of the values 
	 * passed into previous calls to flushBefore and 0.
	 *
	 * @return the earliest legal position.           
	 */
	public long getFlushedPosition() {
		if (doPrint) {
			System.out.println("ImageIOInputStream getFlushedPosition() !");
		}
		return flushedPos;
	}

	/**
	 * Closes this input stream and releases the buffer reference.
	 *
	 * @ If an I/O error occurs.
	 */
	public void close() throws IOException {
		// Once the buffer is dropped, reads throw NullPointerException until setup is called
		// again.
		clear();
		if (doPrint) {
			System.out.println("ImageIOInputStream close() !");
		}
		isClosed = true;
	}

	/**
	 * Closes the stream if it has not been closed yet.
	 * @throws Throwable
	 *             the <code>Exception</code> raised by this method
	 */
	protected void finalize() throws Throwable {
		// isClosed keeps the finalizer from closing a second time.
		if (!isClosed) {
			try {
				close();
			} catch (IOException e) {
				// ignore
			}
		}
		super.finalize();
	}

	/**
	 * Returns true since the data is held in memory.
	 *
	 * @return true
	 */
	public boolean isCached() {
		if (doPrint) {
			System.out.println("ImageIOInputStream isCached() !");
		}
		return true;
	}

	/**
	 * Returns true since the data is held in memory.
	 *
	 * @return true
	 */
	public boolean isCachedMemory() {
		if (doPrint) {
			System.out.println("ImageIOInputStream isCachedMemory() !");
		}
		return true;
	}

	/**
	 * Returns false since nothing is cached on disk.
	 *
	 * @return false
	 */
	public boolean isCachedFile() {
		if (doPrint) {
			System.out.println("ImageIOInputStream isCachedFile() !");
		}
		return false;
	}

}
