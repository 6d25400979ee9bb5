/*
 * Message carrying one failureReason string and no methods.
 */
package dorbeno.api.net;

import com.dorbeno.api.Msg;

public class DisconnectedMessage extends Msg
{
    public String failureReason;
}
