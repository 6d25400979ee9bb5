/*
 * Keeps a bound BackupService on behalf of a PolicyServices and hands install commands to it. The
 * constructor starts and binds the service. Once it connects, the service reference is stored and
 * a BackupServiceReady message is sent through the client's context; a disconnect clears the
 * reference.
 */
package com.dorbeno.policy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import dorbeno.api.ui.BackupServiceReady;

import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.service.BackupService;
import com.dorbeno.service.ServiceBinder;

import static com.dorbeno.util.CsLogger.logDebug;

public final class PolicyServices2 {

    final PolicyServices client;

    BackupService backupService;

    private ServiceConnection connection;

    public PolicyServices2(final PolicyServices client, Context ctx) { 
        this.client = client;

        connection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                backupService = ((ServiceBinder) service).getService();
                MsgHandler.send(client.context, new BackupServiceReady());
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                backupService = null;
            }
        };

        bindBackupService(ctx);
    }

    /**
     * Starts the service before binding so that it keeps running apart from this binding;
     * BIND_AUTO_CREATE also creates it if it is not running yet.
     */
    private void bindBackupService(Context ctx) {
        logDebug("PolicyServices", "binding backup services");

        BackupService.startService(ctx);

        Intent intent = new Intent(ctx, BackupService.class);
        ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Without a live service the command is not delivered here: the bind is retried and cmd.wait
     * is set to true.
     */
    public final void sendCommand(Context ctx, InstallCommand cmd) {
        if (backupService != null) {
            backupService.handleInstallCommand(cmd);
        } else {
            logDebug("PolicyServices", "trying to rebind BackupService");
            bindBackupService(ctx);
            cmd.wait = true;
        }
    }
}
