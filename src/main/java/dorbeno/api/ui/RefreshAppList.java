package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Payload-free message type; only its class carries meaning.
 */
public class RefreshAppList extends Msg
{
    public RefreshAppList()
    {
        super();
    }
}
