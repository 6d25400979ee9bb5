package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

/**
 * Tells the sandbox to log out any current user.
 */
public class SandboxLogout extends Msg
{

    /**
     * Takes no arguments because the message adds no fields to set.
     */
    public SandboxLogout()
    {
        super();
    }

}
