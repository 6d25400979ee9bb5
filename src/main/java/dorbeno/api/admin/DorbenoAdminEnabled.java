/*
 * Message with no fields; its type alone is the signal.
 */
package dorbeno.api.admin;

import com.dorbeno.api.Msg;

public class DorbenoAdminEnabled extends Msg
{
}
