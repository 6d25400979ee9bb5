/*
 * Fieldless message type whose meaning lies only in its class.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class WipeSandbox extends Msg
{

    public WipeSandbox()
    {
        super();
    }

}
