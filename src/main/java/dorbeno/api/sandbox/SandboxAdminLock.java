/*
 * Message type without fields; the class alone is the signal.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxAdminLock extends Msg
{

    public SandboxAdminLock()
    {
        super();
    }

}
