/*
 * Adapts PrefsDbHelper to the Prefs API by forwarding each call to the helper it is given. The put
 * and remove calls return this so they can be chained, and clear maps to the helper's deleteAll.
 */
package com.dorbeno.util;

import java.util.Map;

final class DbPrefs extends Prefs {

    final PrefsDbHelper dbHelper;

    DbPrefs(PrefsDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public final Prefs putString(String key, String value) {
        dbHelper.putString(key, value);
        return this;
    }

    @Override
    public final Prefs remove(String key) {
        dbHelper.remove(key);
        return this;
    }

    @Override
    public final Map getAll() {
        return dbHelper.getAll();
    }

    @Override
    public final String getString(String key, String defaultValue) {
        return dbHelper.getString(key, defaultValue);
    }

    @Override
    public final void clear() {
        // The deleted-row count that deleteAll returns is dropped here.
        dbHelper.deleteAll();
    }
}
