package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with one packageName string, assigned directly after construction.
 */
public class LoaderDownloadMessage extends Msg
{

    public LoaderDownloadMessage()
    {
        super();
    }

    public String packageName;
}
