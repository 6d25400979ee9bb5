package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with an isError flag and a message string, both assigned directly after construction.
 */
public class RegistrationUiUpdateMessage extends Msg
{

    public RegistrationUiUpdateMessage()
    {
        super();
    }

    public boolean isError;
    public String message;

}
