/*
 * Base for string-backed key/value stores. Subclasses supply the string get, put, remove, getAll
 * and clear, and the typed getters and setters here convert through strings. A typed read falls
 * back to the given default when the key is absent or its text does not parse.
 */
package com.dorbeno.util;

import java.util.Map;

/**
 * SharedPreferences-like key/value store with all values kept as strings.
 */
public abstract class Prefs {

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        if (value != null) {
            // The result is true only when the first char is Y, y, T, t or 1. So "true" written by
            // putBoolean reads back as true, and "false" or "" as false.
            defaultValue = value.length() > 0
                    && "YyTt1".indexOf(value.charAt(0)) != -1;
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        if (value != null) {
            try {
                // For example "42" gives 42, while "4.2" fails to parse and the default is kept.
                defaultValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // keep default
            }
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        if (value != null) {
            try {
                defaultValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // keep default
            }
        }
        return defaultValue;
    }

    public Prefs putInt(String key, int value) {
        return putString(key, String.valueOf(value));
    }

    public Prefs putLong(String key, long value) {
        return putString(key, String.valueOf(value));
    }

    public Prefs putBoolean(String key, boolean value) {
        return putString(key, String.valueOf(value));
    }

    public abstract Prefs remove(String key);

    public abstract Prefs putString(String key, String value);

    public abstract String getString(String key, String defaultValue);

    public abstract Map getAll();

    public abstract void clear();
}
