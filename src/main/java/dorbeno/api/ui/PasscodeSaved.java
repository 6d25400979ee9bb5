package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message type without fields, distinguished only by its class.
 */
public class PasscodeSaved extends Msg
{

    public PasscodeSaved()
    {
        super();
    }

}
