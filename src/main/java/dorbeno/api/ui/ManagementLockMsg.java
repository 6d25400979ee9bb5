package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Fieldless message type; the class is the whole content.
 */
public class ManagementLockMsg extends Msg
{

    public ManagementLockMsg()
    {
        super();
    }

}
