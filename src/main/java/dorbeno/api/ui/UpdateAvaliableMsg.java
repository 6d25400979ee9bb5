package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message type without payload; the class is the whole content.
 */
public class UpdateAvaliableMsg extends Msg
{

    public UpdateAvaliableMsg()
    {
        super();
    }

}
