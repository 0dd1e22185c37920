/*
 * Stand-in for JAI's ParameterBlockJAI (Java Advanced Imaging is served by no registry here):
 * the named parameters of one operation.
 */
package javax.media.jai;

import java.util.HashMap;

public class ParameterBlockJAI
{
    final HashMap<String, Object> parameters = new HashMap<>();

    /**
     * The operation is named again at JAI.create, which is where it is taken from.
     */
    public ParameterBlockJAI(String operationName, String modeName)
    {
    }

    public ParameterBlockJAI setParameter(String paramName, Object obj)
    {
        parameters.put( paramName, obj );
        return this;
    }
}
