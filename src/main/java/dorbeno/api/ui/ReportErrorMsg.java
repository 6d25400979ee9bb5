package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with an int errorCode and a msg string, assigned directly.
 */
public class ReportErrorMsg extends Msg
{

    public ReportErrorMsg()
    {
        super();
    }

    public int errorCode;
    public String msg;
}
