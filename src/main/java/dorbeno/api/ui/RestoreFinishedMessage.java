package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message reporting a restore outcome for one package. The no-argument form leaves success false
 * and packageName null, so an unset message reads as a failure.
 */
public class RestoreFinishedMessage extends Msg
{
    public RestoreFinishedMessage()
    {
        super();
    }

    public RestoreFinishedMessage(boolean success, String packageName)
    {
        super();
        this.success = success;
        this.packageName = packageName;
    }

    public boolean success;
    public String packageName;

}
