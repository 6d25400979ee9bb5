/*
 * Checks that TransactionSizeChecker measures the largest binder reply and stores it as
 * "inst.transactionsize.max". The service is created and registered for binding first, so the
 * checker's bind gets its local binder.
 */
package com.dorbeno.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorbeno.csshared.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransactionSizeCheckerTest {

    @Test
    public void measuresTheLargestBinderReplyAndStoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.initPrefs(app, true);
        Intent bind = new Intent(app, CheckTransactionSizeService.class);
        CheckTransactionSizeService service = Robolectric.buildService(CheckTransactionSizeService.class, bind).create().get();
        // Binding to this component now returns the created service's binder instead of starting a
        // new service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckTransactionSizeService.class),
                service.onBind(bind));

        TransactionSizeChecker.runTestServiceAndWait(app, 0);
        int stored = -1;
        // Polls up to 750 times at 20 ms each, about 15 seconds. The main looper is idled each
        // round because the connection callback runs there, and polling stops as soon as a value
        // is stored.
        for (int i = 0; i < 750 && stored < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();  // delivers the service connection
            Thread.sleep(20);
            stored = Prefs.getPrefs().getInt("inst.transactionsize.max", -1);
        }
        // the local binder carries every probe up to 4096 KB
        assertTrue("stored " + stored, stored >= 4096 * 1000);
    }
}
