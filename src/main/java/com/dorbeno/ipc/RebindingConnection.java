/*
 * Keeps a ServiceConnection to one service alive. Construction resolves the intent, optionally
 * looks up the AIDL Stub.asInterface method, and immediately calls rebind. rebind binds and starts
 * the service, and retries on a background thread when bindService refuses. onServiceConnected
 * builds the typed client into service and runs the onConnected callback; onServiceDisconnected
 * waits two seconds and calls rebind again unless the state is Unbound. Every rebind after the
 * first goes through shouldRebind, which refuses when the uninstall flag is set, or when this app
 * or an installed counterpart package lacks the rebinder and cache directories.
 */
package com.dorbeno.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.IInterface;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.LoggingActivity;
import com.dorbeno.util.MgmtUtils;

import java.io.File;
import java.lang.reflect.Method;

/**
 * A service connection that binds to a service and rebinds
 * when binding fails or the service disconnects.
 */
public final class RebindingConnection implements ServiceConnection {
    /**
     * Lets the constructor's bind skip shouldRebind; rebind clears it at its end whether or not
     * binding succeeded.
     */
    private boolean firstBind = true;
    /**
     * Written from the connection callbacks and from the helper threads; onServiceDisconnected
     * treats Unbound as a signal not to rebind.
     */
    ConnState state = ConnState.Idle;
    // for debugging
    String tag = LoggingActivity.uniqTagName(this);

    Context context;
    Intent intent;
    int bindFlags;

    /**
     * Client interface of the bound service.
     * null while disconnected or when no AIDL class was given.
     */
    IInterface service;
    /**
     * Raw binder from the latest onServiceConnected, stored even when no AIDL class was given.
     */
    private IBinder binder;
    /**
     * Static Stub.asInterface(IBinder) of the AIDL class; when null, service stays null and only
     * binder is set.
     */
    private Method stubAsInterface;
    private Runnable onConnected;

    private RebindingConnection(Context context, Class stubClass, Intent intent) {
        this.context = context;
        this.intent = intent;
        // resolve implicit intents to an explicit component
        ResolveInfo resolveInfo = context.getPackageManager().resolveService(intent, 0);
        // If nothing resolves, the intent is used exactly as given.
        if (resolveInfo != null && resolveInfo.serviceInfo != null) {
            ComponentName serviceName = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
            intent.setComponent(serviceName);
        }
        // The two constants are separate bits, so adding them gives the same value as OR-ing them;
        // BIND_AUTO_CREATE lets the bind create the service.
        bindFlags = Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT;

        if (stubClass != null) {
            try {
                // For an interface such as ILogServer the nested class is ILogServer$Stub, whose
                // static asInterface(IBinder) is looked up here.
                String stubClassName = stubClass.getName() + "$Stub";
                stubAsInterface = Class.forName(stubClassName).getMethod("asInterface", IBinder.class);
            } catch (Exception e) {
                throw new RuntimeException(stubClass + " is not an AIDL class: no Stub.aInterface()", e);
            }
        }
        // Binding begins here, so creating the object is enough to connect; because firstBind is
        // still true, this call skips shouldRebind.
        rebind();
    }

    private RebindingConnection(Context context, Class stubClass, Intent intent, Runnable onConnected) {
        this(context, stubClass, intent);
        // Stored only after the delegated constructor has already started binding.
        this.onConnected = onConnected;
    }

    private RebindingConnection(Context context, String intentName) {
        this(context, null, new Intent(intentName));
        this.onConnected = null;
    }

    private void setState(ConnState state) {
        CsLogger.logDebug(tag, "setState %s->%s", this.state, state);
        this.state = state;
    }

    public static RebindingConnection create(Context context, String intentName) {
        RebindingConnection rebindingConnection = new RebindingConnection(context, intentName);
        return rebindingConnection;
    }

    public static RebindingConnection create(Context context, Class stubClass, Intent intent, Runnable onConnected) {
        RebindingConnection rebindingConnection = new RebindingConnection(context, stubClass, intent, onConnected);
        return rebindingConnection;
    }

    final void rebind() {
        // Every call after the first consults shouldRebind; a refusal ends in Error, and no
        // further attempt is made from here.
        if (!firstBind && !shouldRebind()) {
            setState(ConnState.Error);
            return;
        }

        setState(ConnState.Binding);
        boolean success = context.bindService(intent, this, bindFlags);
        // Also starting the service keeps it running independently of this binding.
        context.startService(intent);

        CsLogger.logDebug(tag, "%s[re]bind to %s - %s", firstBind ? "First " : "", intent, success ? "SUCCESS" : "FAILED");
        if (success == false) { //bind failed
            // A refused bind is retried on its own thread, so the 500 ms sleeps do not block the
            // caller.
            new Thread("rebinder.rebind") {
                @Override
                public final void run() {
                    // Five tries 500 ms apart, about 2.5 seconds in all, on top of the failed
                    // first call.
                    int retries = 5;
                    CsLogger.logDebug(tag, "[re]bind: retrying %d times", retries);
                    for (int i = 1; i <= retries; i++) {
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                        }

                        boolean success2 = false;
                        try {
                            // Unlike the first attempt, a SecurityException here is logged and
                            // counted as a failed try.
                            success2 = context.bindService(intent, RebindingConnection.this, bindFlags);
                        } catch (SecurityException e) {
                            CsLogger.logErrorWithThrowable(tag, "failed", e);
                        }
                        CsLogger.logDebug(tag, "%s [re]bind to %s - %s", i, intent, success2 ? "SUCCESS" : "FAILED");
                        if (success2 == true) {
                            // Bound is set only on this retry path; a first-call success stays
                            // Binding until onServiceConnected sets Connected.
                            setState(ConnState.Bound);
                            return;
                        }

                    }
                    // After all five tries fail, nothing schedules another attempt.
                    setState(ConnState.Error);
                }
            }.start();
        }
        firstBind = false;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        CsLogger.logDebug(tag, "connected to: " + name);
        setState(ConnState.Connected);
        try {
            this.binder = binder;
            // asInterface is static, hence the null receiver passed to invoke.
            if (stubAsInterface != null) {
                // create client
                this.service = (IInterface) stubAsInterface.invoke(null, binder);
            }
        } catch (Exception e) {
            // Reflection failures surface as an unchecked exception from the connection callback.
            throw new RuntimeException(e);
        }
        if (this.onConnected != null) {
            // Runs on the thread delivering onServiceConnected, after service has been set, so the
            // callback can use it.
            this.onConnected.run();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (this.state == ConnState.Unbound) {
            // disconnect after unbind -> do not rebind
            CsLogger.logDebug(tag, "disconnected from: " + name + " - after unbind. doing nothing.");
            return;
        }
        setState(ConnState.Disconnected);
        CsLogger.logDebug(tag, "disconnected from: " + name + ". rebinding");
        // Cleared so that readers see null between the disconnect and the next connection.
        this.service = null;
        // rebind after a short delay
        new Thread("rebinder.disconnect") {
            @Override
            public final void run() {
                CsLogger.logDebug(tag, "sleep 2 seconds before rebind");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                RebindingConnection.this.rebind();
            }
        }.start();
    }

    private boolean shouldRebind() {
        CsLogger.logDebug(tag, "shouldRebind");

        // check if the other package is installed
        Context otherContext = null;
        // The counterpart is the management package when running as the sandbox, and the sandbox
        // package otherwise; a counterpart that is not installed does not block rebinding, only an
        // installed one without the markers does.
        if (context.getApplicationInfo().packageName.equals(CsUtils.sandboxPackageName)) {
            try {
                otherContext = context.createPackageContext(MgmtUtils.getMgmtPackageName(), 0);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // could not find the package
                CsLogger.logDebug(tag, "management is not installed");
            }
        } else {
            try {
                otherContext = context.createPackageContext(CsUtils.sandboxPackageName, 0);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // could not find the package
                CsLogger.logDebug(tag, "sandbox is not installed");
            }
        }

        // do not rebind if other is installed and not marked
        if (otherContext != null && canRebind(otherContext) == false) {
            return false;
        }
        // do not rebind if uninstalling or uninstalled
        if (CsUtils.isUninstallFlagSet(context)) {
            return false;
        }
        // do not rebind if not marked
        if (canRebind(context) == false) {
            return false;
        }

        CsLogger.logDebug(tag, "shouldRebind return true");
        return true;
    }

    /**
     * Marker directory inside the given context's files directory; a counterpart's package context
     * yields that package's path.
     */
    private static File rebinderDir(Context context) {
        File rebinderDir = new File(context.getFilesDir(), "rebinder");
        return rebinderDir;
    }

    /**
     * Creates the marker folder that allows rebinding to this package.
     *
     * @param context
     */
    public static void ensureRebinderDir(Context context) {
        File dir = rebinderDir(context);
        // Does nothing when the directory already exists.
        dir.mkdirs();
    }

    /**
     * Both the rebinder directory and the package's cache directory under dataDir must exist; if
     * either is missing, or the context is null, rebinding is refused.
     */
    private boolean canRebind(Context context) {
        if (context == null) {
            return false;
        };

        File dir = rebinderDir(context);
        if (dir.exists() == false) {
            CsLogger.logDebug(tag, "shouldRebind return false: no folder %s", rebinderDir(context));
            return false;
        } else {
            File cacheDir = new File(context.getApplicationInfo().dataDir + "/cache");
            if (!cacheDir.exists()) {
                CsLogger.logDebug(tag, "shouldRebind return false: no folder %s", cacheDir);
                return false;
            }
        }
        return true;
    }
}
