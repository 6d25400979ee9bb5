/*
 * A Msg carrying a single flag that tells whether alerts exist.
 */
package dorbeno.api.pkg;

import com.dorbeno.api.Msg;

public class AppStateChanged extends Msg
{
    public boolean hasAlerts;
}
