/*
 * Message carrying one package name string; the no-argument constructor leaves pkg null until it
 * is assigned directly.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class NotifyRemoveOffendingApp extends Msg
{
    public NotifyRemoveOffendingApp()
    {
        super();
    }

    public NotifyRemoveOffendingApp(String pkg)
    {
        super();
        this.pkg = pkg;
    }

    public String pkg;
}
