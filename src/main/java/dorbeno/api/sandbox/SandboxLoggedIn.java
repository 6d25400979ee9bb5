/*
 * Message type with no payload beyond what Msg itself holds.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxLoggedIn extends Msg
{
    public SandboxLoggedIn()
    {
        super();
    }
}
