/*
 * Checks the two backends initPrefs returns. With false it returns a ProviderPrefs whose data is
 * shared by every ProviderPrefs on the context, including a value written earlier to the private
 * "prefs" file. With true it returns a SharedPrefsWrapper with typed, chainable puts and gets.
 */
package com.dorbeno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsProviderTest {

    @Test
    public void prefWrittenInOneViewIsReadBackThroughTheProviderInAnother() {
        Application app = RuntimeEnvironment.getApplication();
        // written by an old build into its private file, before prefs moved into the provider
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("acc", "old@x").commit();

        Prefs mine = com.dorbeno.csshared.Prefs.initPrefs(app, false);
        assertTrue(mine instanceof ProviderPrefs);
        com.dorbeno.csshared.Prefs.setSpaceId("space-7");
        com.dorbeno.csshared.Prefs.setProvisioning(false);

        // A second, separate instance. Reads through it show what the static setters wrote through
        // the first, under the keys "space" and "is_provisioning".
        Prefs other = new ProviderPrefs(app);
        assertEquals("space-7", other.getString("space", null));
        assertFalse(other.getBoolean("is_provisioning", true));
        assertEquals("old@x", other.getString("acc", null));

        // Removing and clearing through the other instance are seen by the first one too, so both
        // views share one store.
        other.remove("space");
        assertNull(com.dorbeno.csshared.Prefs.getSpaceId());
        other.clear();
        assertTrue(mine.getAll().isEmpty());
    }

    @Test
    public void localPrefsTypedValuesReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs local = com.dorbeno.csshared.Prefs.initPrefs(app, true);
        assertTrue(local instanceof SharedPrefsWrapper);
        local.putLong("commands_last_clear", 42L).putInt("n", 3).putBoolean("b", true);
        assertEquals(42L, local.getLong("commands_last_clear", 0));
        assertEquals(3, local.getInt("n", 0));
        assertTrue(local.remove("n").getBoolean("b", false));
        assertEquals(-1, local.getInt("n", -1));
    }
}
