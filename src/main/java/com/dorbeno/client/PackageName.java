/*
 * Payload with one package name, for the app_removed, app_crashed and loader_disabled commands.
 */
package com.dorbeno.client;

import com.dorbeno.api.Cmd;

public class PackageName extends Cmd {
    public String package_name;
}
