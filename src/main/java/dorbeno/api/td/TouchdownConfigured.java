/*
 * Message carrying one version string, null when the no-argument constructor is used.
 */
package dorbeno.api.td;

import com.dorbeno.api.Msg;

public class TouchdownConfigured extends Msg
{
    public TouchdownConfigured()
    {
        super();
    }

    public TouchdownConfigured(String version)
    {
        super();
        this.version = version;
    }

    public String version;
}
