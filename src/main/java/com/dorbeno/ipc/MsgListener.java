/*
 * Callback given to MsgRouter.register, paired there with one message type.
 */
package com.dorbeno.ipc;

import com.dorbeno.api.Msg;

public interface MsgListener {
    public void onMessage(Msg msg);
}
