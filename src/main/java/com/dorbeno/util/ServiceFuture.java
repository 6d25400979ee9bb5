package com.dorbeno.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Future which waits for service to come up, and updates by connection
 * success
 */
public final class ServiceFuture extends AbstractFuture implements
        ServiceConnection {

    private Context context;
    private boolean bound;

    /**
     * Instances come only from bind.
     */
    private ServiceFuture(Context context) {
        this.context = context;
    }

    /**
     * A disconnect before any result fails the future with IOException. After a result, it does
     * nothing.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (!isDone()) {
            setException(new IOException("failed to connect"));
        }
    }

    /**
     * Only the first connection sets the result. Later reconnections keep the first binder.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        if (!isDone()) {
            setResult(binder);
        }
    }

    /**
     * When bindService returns false, the future fails at once.
     */
    public static ServiceFuture bind(Context ctx, Intent service) {
        ServiceFuture f = new ServiceFuture(ctx);
        boolean ret = ctx.bindService(service, f, Context.BIND_AUTO_CREATE);
        f.bound = ret;
        if (!ret) {
            f.setException(new IOException("bind failed for " + service));
        }
        return f;
    }

    /**
     * Unbinds only when bindService succeeded. Errors from unbindService are logged and
     * swallowed.
     */
    public final void unbind() {
        if (bound) {
            try {
                this.context.unbindService(this);
            } catch (Throwable t) {
                CsLogger.logDebug("svc.future", "unbind failed",
                        t);
            }
            this.bound = false;
        }
    }

    @Override
    final void waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        // Service connection callbacks arrive on the main thread, so a blocking wait there would
        // never see them. A timeout of zero or less passes this check.
        if (timeout > 0 && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't wait from main thread"
                    + " - will deadlock");
        }
        super.waitFor(timeout, unit);
    }

}
