/*
 * Message carrying one boolean, doWipe, and no behavior of its own.
 */
package dorbeno.api.app;

import com.dorbeno.api.Msg;

public class LoginAttemptFailed extends Msg
{
    public boolean doWipe;
}
