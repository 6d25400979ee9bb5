/*
 * Keeps one MsgHandler per register call, each built from a message type and listener plus this
 * router's context, Handler, flags and tag, so stopAll can unregister them together.
 */
package com.dorbeno.ipc;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/*
* allows to register listeners in a given context.
*/
public final class MsgRouter {
    private ArrayList<MsgHandler> handlers = new ArrayList<MsgHandler>();
    private Context context;
    private Handler handler;
    private int flags;
    private String tag;

    public MsgRouter(Context context) {
        this.context = context;
    }

    public MsgRouter(Context context, Handler handler) {
        this.context = context;
        flags = 0;
        tag = null;
        this.handler = handler;
    }

    public final void register(Class msgType, MsgListener listener) {
        MsgHandler handler2 = MsgHandler.createPrioritizedHandler(context, msgType, listener, flags, tag, handler);
        handlers.add(handler2);
    }

    /**
     * Registering the same type twice makes two handlers; stopAll unregisters each one and empties
     * the list, so the router can register again afterwards.
     */
    public final void stopAll() {
        for (MsgHandler handler : this.handlers) {
            handler.unregister();
        }
        handlers.clear();
    }
}
