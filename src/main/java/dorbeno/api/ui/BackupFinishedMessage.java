/*
 * Message reporting a backup outcome for one package. The no-argument form leaves success false,
 * so a message whose fields were never set reads as a failure.
 */
package dorbeno.api.ui;

import com.dorbeno.api.Msg;

public class BackupFinishedMessage extends Msg
{
    public BackupFinishedMessage()
    {
        super();
    }

    public BackupFinishedMessage(boolean success, String packageName)
    {
        super();
        this.success = success;
        this.packageName = packageName;
    }

    public boolean success;
    public String packageName;

}
