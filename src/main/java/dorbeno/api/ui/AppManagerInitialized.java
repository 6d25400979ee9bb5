package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message type with no fields; only its class matters.
 */
public class AppManagerInitialized extends Msg
{

    public AppManagerInitialized()
    {
        super();
    }

}
