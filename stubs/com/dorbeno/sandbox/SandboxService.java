package com.dorbeno.sandbox;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.widget.Toast;

import com.dorbeno.ipc.MsgHandler;

import dorbeno.api.sandbox.SandboxServiceStarted;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sandbox app's SandboxService (com.dorbeno.sandbox), which is not in this tree:
 * makes its upload folder (UploadService), announces itself with SandboxServiceStarted and answers
 * the Messenger codes of csshared.SandboxServiceClient: 1 client registration, 3 focus (the
 * management UI takes the front), 5/6/103 refocus (the sandbox takes it back), 7 toast, 100 kill
 * (code 100 back to each client, then it stops).
 */
public class SandboxService extends Service {

    final Map<String, Messenger> clients = new HashMap<String, Messenger>();

    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                clients.put(msg.getData().getString("package"), msg.replyTo);
                break;
            case 3:
                SandboxProvider.state(SandboxService.this).edit().putString("focus", clientOf(msg.replyTo)).commit();
                break;
            case 5:
            case 6:
            case 103:
                SandboxProvider.state(SandboxService.this).edit().putString("focus", "com.dorbeno.sandbox").commit();
                break;
            case 7:
                Toast.makeText(SandboxService.this, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
                break;
            case 100:
                if (msg.replyTo != null && !clients.containsValue(msg.replyTo)) {
                    clients.put(null, msg.replyTo);
                }
                for (Messenger client : clients.values()) {
                    try {
                        client.send(Message.obtain(null, 100));
                    } catch (RemoteException e) {
                    }
                }
                clients.clear();
                stopSelf();
                break;
            default:
                super.handleMessage(msg);
            }
        }
    });

    private String clientOf(Messenger replyTo) {
        for (Map.Entry<String, Messenger> e : clients.entrySet()) {
            if (e.getValue().equals(replyTo)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UploadService.folder(this);
        MsgHandler.send(this, new SandboxServiceStarted(Process.myPid()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
