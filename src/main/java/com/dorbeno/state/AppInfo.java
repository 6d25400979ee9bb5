/*
 * Serializable record pairing a package name with its AppState, as cached and returned by
 * StateDatabase.
 */
package com.dorbeno.state;

import com.dorbeno.api.JsonSerializable;

public class AppInfo extends JsonSerializable {
    public String packageName;
    public AppState state;

    public AppInfo() {
    }

    public AppInfo(String pkgName, AppState state) {
        this.packageName = pkgName;
        this.state = state;
    }
}
