package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with pincode and password strings, assigned directly after construction.
 */
public class SetPasscodeMessage extends Msg
{

    public SetPasscodeMessage()
    {
        super();
    }

    public String pincode;
    public String password;
}
