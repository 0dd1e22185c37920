/*
 * Stand-in for JAI's RenderedOp (Java Advanced Imaging is served by no registry here):
 * a decoding operation whose name is an image format ("TIFF"). It decodes the first image of
 * its "stream" parameter with the JDK's own ImageIO reader for that format when the image is
 * asked for.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class RenderedOp
{
    private final String opName;

    private final ParameterBlockJAI args;

    RenderedOp(String opName, ParameterBlockJAI args)
    {
        this.opName = opName;
        this.args = args;
    }

    public BufferedImage getAsBufferedImage()
    {
        final ImageReader reader = ImageIO.getImageReadersByFormatName( opName ).next();
        try ( ImageInputStream input = ImageIO.createImageInputStream( (InputStream) args.parameters.get( "stream" ) ) )
        {
            reader.setInput( input );
            return reader.read( 0 );
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        finally
        {
            reader.dispose();
        }
    }
}
