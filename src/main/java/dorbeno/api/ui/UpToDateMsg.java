package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Fieldless message type, identified only by its class.
 */
public class UpToDateMsg extends Msg
{

    public UpToDateMsg()
    {
        super();
    }

}
