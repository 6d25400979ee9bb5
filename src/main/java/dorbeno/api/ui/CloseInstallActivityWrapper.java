package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message type without payload; its class alone carries meaning.
 */
public class CloseInstallActivityWrapper extends Msg
{
    public CloseInstallActivityWrapper()
    {
        super();
    }
}
