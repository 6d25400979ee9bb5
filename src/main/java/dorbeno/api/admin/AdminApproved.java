/*
 * Message with a single boolean, enabled, and no behavior of its own.
 */
package dorbeno.api.admin;

import com.dorbeno.api.Msg;

public class AdminApproved extends Msg
{
    public boolean enabled;
}
