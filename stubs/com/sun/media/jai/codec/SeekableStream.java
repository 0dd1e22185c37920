/*
 * Stand-in for JAI's SeekableStream (Java Advanced Imaging is served by no registry here):
 * only the members that the library's TIFF streams use.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream
{
    /**
     * The position that mark stores and reset returns to.
     */
    protected long markPos = -1L;

    public abstract long getFilePointer() throws IOException;

    public abstract void seek(long pos) throws IOException;

    public abstract boolean canSeekBackwards();

    public abstract int skipBytes(int n) throws IOException;

    @Override
    public synchronized void mark(int readLimit)
    {
        try
        {
            markPos = getFilePointer();
        }
        catch ( IOException e )
        {
            markPos = -1L;
        }
    }

    @Override
    public synchronized void reset() throws IOException
    {
        if ( markPos != -1L )
            seek( markPos );
    }
}
