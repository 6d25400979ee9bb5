package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message type with no fields; the class alone is the signal.
 */
public class ResetPassCodeEntered extends Msg
{

    public ResetPassCodeEntered()
    {
        super();
    }

}
