/*
 * Fieldless message type, distinguished only by its class.
 */
package dorbeno.api.ui;

import com.dorbeno.api.Msg;

public class BackupServiceReady extends Msg {

    public BackupServiceReady()
    {
        super();
    }
}
