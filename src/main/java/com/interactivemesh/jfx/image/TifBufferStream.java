/*
 * Wraps a ByteBuffer as a read-only seekable stream that keeps no position of its own: reads,
 * skips, seeks and mark/reset all act on the buffer's position, limit and mark. The buffer is
 * stored by reference, so reading advances the caller's buffer, and setup must come before any
 * other call.
 */
package com.interactivemesh.jfx.image;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * A very simple reading-only SeekableStream for a byte-buffer.
 */

final class TifBufferStream extends SeekableStream
{
    private ByteBuffer buffer = null;

    void setup(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    void clear()
    {
        buffer = null; // allow GC
    }
    
    @Override
    public void close() throws IOException
    {
        clear();
        super.close();
    }

    @Override
    public int available() throws IOException
    {
        return buffer.limit() - buffer.position();
    }

    @Override
    public synchronized void mark(int readAheadLimit)
    {
        // readAheadLimit is ignored, and reset with no mark set throws the buffer's
        // InvalidMarkException.
        buffer.mark();
    }

    @Override
    public synchronized void reset() throws IOException
    {
        buffer.reset();
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public boolean canSeekBackwards()
    {
        return true;
    }

    @Override
    public long getFilePointer() throws IOException
    {
        // Offsets count from index 0 of the buffer, not from the position it had when setup was
        // called.
        return buffer.position();
    }

    @Override
    public void seek(long pos) throws IOException
    {
        if ( pos < 0 )
            throw new IOException( "pos < 0" );
        // Seeking to exactly the limit is rejected, so only the positions of existing bytes are
        // accepted.
        if ( pos >= buffer.limit() )
            throw new IOException( "(pos >= buffer.limit())" );

        buffer.position((int) pos);
    }

    @Override
    public long skip(long n) throws IOException
    {
        if ( n <= 0 )
            return n;

        // Clamping n to the bytes left keeps the int cast below in range; with 4 left, skip(100)
        // moves 4.
        final long diff = (long)buffer.limit() - (long)buffer.position();
        if ( n > diff )
            n = diff;
        buffer.position( buffer.position() + (int) n );

        return n;
    }

    @Override
    public int skipBytes( int n ) throws IOException
    {
        return (int)skip(n);
    }

    @Override
    public final int read() throws IOException
    {
        if ( buffer.position() < buffer.limit() )
            return this.buffer.get() & 0xff;
        else
            return -1;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException
    {
        if ( b == null )
            throw new NullPointerException( "b == null" );

        if ( off < 0 || len < 0 || off + len > b.length )
            throw new IndexOutOfBoundsException( "((off < 0) || (len < 0) || (off + len > b.length))" );

        if ( len == 0 )
            return 0;

        if ( buffer.position() >= buffer.limit() )
            return -1;

        // A short read returns fewer bytes than asked, and -1 is returned only when nothing is
        // left.
        if ( len > buffer.remaining() )
            len = buffer.remaining();

        buffer.get(b, off, len);
        
        return len;
    }

}
