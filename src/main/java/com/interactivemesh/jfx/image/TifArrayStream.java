/*
 * Serves the first limit bytes of a byte array, held by reference, as a read-only seekable stream.
 * setup installs the array and rewinds; read, skip and seek then move one position kept within 0
 * to limit, and clear or close drops the array so that setup can reuse the stream.
 */
package com.interactivemesh.jfx.image;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

/*
 * A very simple reading-only SeekableStream for a byte-array.
 */

final class TifArrayStream extends SeekableStream
{
    /**
     * Valid data ends at limit, which may be less than buffer.length.
     */
    private byte[] buffer = null;
    private int limit = -1;
    private long     streamPos = 0;

    void setup(byte[] p_buffer, int p_limit)
    {
        buffer = p_buffer;
        limit = p_limit;
        streamPos = 0;
        // The inherited mark is rewound as well, so no mark from an earlier array carries over.
        markPos = 0;
    }

    void clear()
    {
        buffer = null; // allow GC
    }
    
    @Override
    public final void close() throws IOException
    {
        clear();
        super.close();
    }

    @Override
    public int available() throws IOException
    {
        return limit - (int)streamPos;
    }

    @Override
    public boolean canSeekBackwards()
    {
        return true;
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public long getFilePointer() throws IOException
    {
        return streamPos;
    }

    @Override
    public void seek(long pos) throws IOException
    {
        if ( pos < 0 )
            throw new IOException( "pos < 0" );
        // Seeking to exactly limit is rejected, so only the positions of existing bytes are
        // accepted.
        if ( pos >= limit )
            throw new IOException( "(pos >= buffer.limit())" );

        streamPos = pos;
    }

    @Override
    public long skip(long n) throws IOException
    {
        // Zero or negative counts move nothing and are returned unchanged.
        if ( n <= 0 )
            return n;

        // The count is clamped to what remains: with limit 10 and position 8, skip(5) moves 2 and
        // returns 2.
        final long diff = limit - streamPos;
        if ( n > diff )
            n = diff;
        streamPos += n;

        return n;
    }

    @Override
    public int skipBytes( int n ) throws IOException
    {
        return (int)skip(n);
    }

    @Override
    public int read() throws IOException
    {
        // The mask turns a signed byte into 0 to 255, which keeps -1 free to signal the end.
        if ( streamPos < limit )
            return this.buffer[(int)streamPos++] & 0xff;
        else
            return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if ( b == null )
            throw new NullPointerException( "b == null" );

        if ( off < 0 || len < 0 || off + len > b.length )
            throw new IndexOutOfBoundsException( "((off < 0) || (len < 0) || (off + len > b.length)) b.length/off/len=)"+ b.length+"/"+off+"/"+len );

        if ( len == 0 )
            return 0;

        if ( streamPos >= limit )
            return -1;

        int pos = (int) streamPos;
        // At most the bytes left are copied; with 3 left, a request for 8 returns 3.
        if ( len > limit - pos )
            len = limit - pos;

        for ( int k = off; k < off + len; ++k )
            b[k] = buffer[pos++];

        streamPos = pos;
        return len;
    }

}
