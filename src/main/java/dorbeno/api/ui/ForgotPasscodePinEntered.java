package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with one pin string, set by direct assignment because no constructor takes it.
 */
public class ForgotPasscodePinEntered extends Msg
{
    public ForgotPasscodePinEntered()
    {
        super();
    }

    public String pin;
}
