package com.dorbeno.mgmt;

/**
 * Ids of the app's preference screen resources, under the names the code uses.
 */
public final class PrefXml {
    public static final int aboutPrefs = R.xml.aboutPrefs;
    public static final int accountPrefs = R.xml.accountPrefs;
    public static final int developerPrefs = R.xml.developerPrefs;
    public static final int fallbackPrefs = R.xml.fallbackPrefs;
    public static final int policyStatusPrefs = R.xml.policyStatusPrefs;
    public static final int settingsPrefs = R.xml.settingsPrefs;
    public static final int testingPrefs = R.xml.testingPrefs;
}
