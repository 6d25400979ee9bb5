/*
 * Message type with no fields of its own, so only its class tells receivers apart.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class BeforeBootComplete extends Msg
{
    public BeforeBootComplete()
    {
        super();
    }
 }
