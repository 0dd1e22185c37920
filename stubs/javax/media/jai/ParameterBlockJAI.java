/*
 * Stand-in for JAI's ParameterBlockJAI (Java Advanced Imaging is served by no registry here):
 * the named parameters of one operation.
 */
package javax.media.jai;

import java.util.HashMap;

public class ParameterBlockJAI
{
    final String operationName;

    final HashMap<String, Object> parameters = new HashMap<>();

    public ParameterBlockJAI(String operationName, String modeName)
    {
        this.operationName = operationName;
    }

    public ParameterBlockJAI setParameter(String paramName, Object obj)
    {
        parameters.put( paramName, obj );
        return this;
    }
}
