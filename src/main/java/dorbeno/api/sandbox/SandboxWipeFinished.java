/*
 * Message type with no payload; receivers act on its class alone.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxWipeFinished extends Msg
{

    public SandboxWipeFinished()
    {
        super();
    }

}
