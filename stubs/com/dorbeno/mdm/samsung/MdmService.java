package com.dorbeno.mdm.samsung;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dorbeno.api.samsung.mdm.MdmApiStub;

/**
 * Stand-in for the MDM plug-in app (package com.dorbeno.mdm.samsung), which is not in this tree:
 * its bound service answers MdmApi, reports itself ready and active, and has the device's package
 * manager install the apk it is given or remove the package named. The tests register it
 * (UiFixture.installMdmPlugin).
 */
public class MdmService extends Service {

    public interface Device {
        void install(String apkPath);

        void remove(String packageName);
    }

    public Device device;

    private final MdmApiStub binder = new MdmApiStub() {
        @Override
        public int applyProfile(String url, String pkg, boolean flag) {
            device.install(url);
            return 1;
        }

        @Override
        public int setPolicy(String pkg, boolean flag) {
            device.remove(pkg);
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
