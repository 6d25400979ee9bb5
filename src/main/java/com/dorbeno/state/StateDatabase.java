/*
 * Persists each package's AppState in a one-table SQLite database and mirrors the table in a
 * HashMap loaded once at construction. Reads such as getState and getInfosByState use only the
 * map, while setState, removeState, clearAll and removeByState change the table first and then the
 * map, so both stay in step within this process. States are stored as integer codes and mapped
 * back by position in AppState.values().
 */
package com.dorbeno.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbeno.util.CsLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

final class StateDatabase extends SQLiteOpenHelper {
    /**
     * Field initializers run after the super constructor call, so the helper already has its name
     * and version here; opening the database may trigger onCreate or onUpgrade before the
     * constructor body reads rows.
     */
    private SQLiteDatabase database = getWritableDatabase();
    // In-memory copy of the states table, keyed by package name
    private Map packageStates = new HashMap();

    StateDatabase(Context context) {
        super(context, "states.db", null, 1);
        // Fills the map from every stored row; the primary key on package_name keeps one row per
        // package.
        for (AppInfo state : (List<AppInfo>) readAll()) {
            this.packageStates.put(state.packageName, state);
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        CsLogger.logDebug("statedb", "onCreate", new Object[0]);
        db.execSQL("CREATE TABLE states(package_name TEXT PRIMARY KEY,\nstate NUMBER" + ");");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CsLogger.logDebug("statedb", "onUpgrade", new Object[0]);
        // Any version change drops every stored state and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS states;");
        onCreate(db);
    }

    final AppState getState(String packageName) {
        // Unknown packages yield Invalid rather than null.
        return this.packageStates.containsKey(packageName) ? ((AppInfo) this.packageStates.get(packageName)).state : AppState.Invalid;
    }

    final void setState(String packageName, AppState state) {
        AppState prev = AppState.Invalid;
        try {
            prev = getState(packageName);
        } catch (Exception e) {
        }
        CsLogger.logDebug("statedb", String.format("setPackageState %s: %s -> %s", packageName, prev.toString(), state.toString()), new Object[0]);
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("state", Integer.valueOf(state.code));
        // replace inserts or overwrites the row keyed by package_name and returns -1 on failure;
        // the map below is updated in either case.
        if (this.database.replace("states", null, values) == -1) {
            CsLogger.reportBug(new Exception("failed replacing package state " + packageName + " " + state));
        }
        this.packageStates.put(packageName, new AppInfo(packageName, state));
    }

    private List readAll() {
        Vector vector = new Vector();
        Cursor cursor = this.database.query(false, "states", new String[]{"package_name", "state"}, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    // Index lookup: a stored code of 5 yields values()[5], which is InSandbox.
                    AppState state = AppState.values()[cursor.getInt(cursor.getColumnIndex("state"))];
                    vector.add(new AppInfo(packageName, state));
                } while (cursor.moveToNext());
            }
            return vector;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    final List getAllInfos() {
        // Returns a fresh Vector, so callers can change the list without touching the cache.
        return new Vector(this.packageStates.values());
    }

    final List getInfosByState(AppState... states) {
        // With no states given, the set is empty and the result is an empty list.
        Set queryStates = new HashSet(Arrays.asList(states));
        List result = new Vector();
        for (String packageName : (Set<String>) this.packageStates.keySet()) {
            if (queryStates.contains(((AppInfo) this.packageStates.get(packageName)).state)) {
                result.add(this.packageStates.get(packageName));
            }
        }
        return result;
    }

    final void removeState(String packageName) {
        this.database.delete("states", "package_name = ?", new String[]{packageName});
        this.packageStates.remove(packageName);
    }

    final void clearAll() {
        this.database.delete("states", null, null);
        this.packageStates.clear();
    }

    final void removeByState(AppState state) {
        this.database.delete("states", "state = ?", new String[]{Integer.toString(state.code)});
        // Matching keys are collected first and removed afterwards, because removing from the map
        // while iterating its keySet would throw ConcurrentModificationException.
        Vector toRemove = new Vector();
        for (String packageName : (Set<String>) this.packageStates.keySet()) {
            if (((AppInfo) this.packageStates.get(packageName)).state == state) {
                toRemove.add(packageName);
            }
        }
        Iterator it = toRemove.iterator();
        while (it.hasNext()) {
            this.packageStates.remove((String) it.next());
        }
    }
}
