/*
 * Fieldless message type, distinguished only by its class.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxBlock extends Msg
{

    public SandboxBlock()
    {
        super();
    }

}
