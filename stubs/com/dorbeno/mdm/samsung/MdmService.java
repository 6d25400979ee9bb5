package com.dorbeno.mdm.samsung;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dorbeno.api.samsung.mdm.MdmApiStub;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MDM plug-in app (package com.dorbeno.mdm.samsung), which is not in this tree:
 * its bound service answers MdmApi, reports itself ready and active, and records each package it
 * is asked to install (with its apk path) or to remove. The start and the tests register it with
 * Robolectric for the bind intent of mdm.MdmProxy.
 */
public class MdmService extends Service {

    public final List<String> installed = new ArrayList<String>();

    public final List<String> apks = new ArrayList<String>();

    public final List<String> removed = new ArrayList<String>();

    private final MdmApiStub binder = new MdmApiStub() {
        @Override
        public int applyProfile(String url, String pkg, boolean flag) {
            synchronized (MdmService.this) {
                installed.add(pkg);
                apks.add(url);
            }
            return 1;
        }

        @Override
        public int setPolicy(String pkg, boolean flag) {
            synchronized (MdmService.this) {
                removed.add(pkg);
            }
            return 1;
        }

        @Override
        public int getStatus() {
            return 5;
        }

        @Override
        public boolean isActive() {
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
