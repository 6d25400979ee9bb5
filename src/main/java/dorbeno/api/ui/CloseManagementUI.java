package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message type with no fields; receivers act on its class.
 */
public class CloseManagementUI extends Msg
{

    public CloseManagementUI()
    {
        super();
    }

}
