package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with one code string, assigned directly and null until then.
 */
public class PasscodeErrorMsg extends Msg
{

    public PasscodeErrorMsg()
    {
        super();
    }

    public String code;

}
