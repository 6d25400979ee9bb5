/*
 * Message type with no fields; its class is the whole content.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxRefocusAfterCrash extends Msg
{
    public SandboxRefocusAfterCrash()
    {
        super();
    }
}
