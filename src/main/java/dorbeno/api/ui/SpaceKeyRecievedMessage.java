package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with key and spaceid strings, assigned directly after construction.
 */
public class SpaceKeyRecievedMessage extends Msg
{

    public SpaceKeyRecievedMessage()
    {
        super();
    }

    public String key;
    public String spaceid;
}
