/*
 * Payload-free message type; only the class carries meaning.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxLoggedOut extends Msg
{
    public SandboxLoggedOut()
    {
        super();
    }
}
