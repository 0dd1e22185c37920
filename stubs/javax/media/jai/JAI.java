/*
 * Stand-in for JAI's JAI class (Java Advanced Imaging is served by no registry here):
 * creates an operation that is run when its image is asked for.
 */
package javax.media.jai;

import java.awt.RenderingHints;

public final class JAI
{
    private JAI()
    {
    }

    public static RenderedOp create(String opName, ParameterBlockJAI args, RenderingHints hints)
    {
        return new RenderedOp( opName, args );
    }
}
