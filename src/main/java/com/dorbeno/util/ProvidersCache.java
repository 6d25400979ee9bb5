/*
 * Indexes content providers by owning package and by authority, so that a package can be checked
 * for authority clashes. The constructor feeds each entry of the list from
 * PackageInstallUtils.getAllProviders, called with flags 0, through add. Both maps are TreeMaps
 * keyed by string, and the authority map keeps only the last provider added for a given authority.
 */
package com.dorbeno.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ProvidersCache {

    private Map packageToProviders = new TreeMap();
    private TreeMap authorityToProvider = new TreeMap();

    public ProvidersCache(Context context) {
        List providers = PackageInstallUtils.getAllProviders(
                context.getPackageManager(), 0);
        Iterator it = providers.iterator();
        while (it.hasNext()) {
            ProviderInfo provider = (ProviderInfo) it.next();
            add(provider);
        }
    }

    public final void add(ProviderInfo provider) {
        if (!packageToProviders.containsKey(provider.packageName)) {
            CsLogger.logVerbose("ProvidersCache", "creating entry for package "
                    + provider.packageName);
            packageToProviders.put(provider.packageName, new ArrayList());
        }
        ((ArrayList) packageToProviders.get(provider.packageName))
                .add(provider);
        // Providers without an authority stay in the package list but never take part in conflict
        // checks.
        if (provider.authority != null) {
            authorityToProvider.put(provider.authority, provider);
        }
    }

    public final void remove(String packageName) {
        CsLogger.logVerbose("ProvidersCache", "removing package entry : "
                + packageName);
        ArrayList array = (ArrayList) this.packageToProviders.get(packageName);
        if (array == null) {
            CsLogger.logVerbose("ProvidersCache", "no provider info to remove");
            return;
        }
        for (int n = 0; n < array.size(); n++) {
            ProviderInfo provider = (ProviderInfo) array.get(n);
            if (provider.authority != null) {
                this.authorityToProvider.remove(provider.authority);
            }
        }
    }

    /**
     * Reports true when any provider in packageInfo claims an authority that the cache maps to a
     * provider of a different package. For example, if "x" maps to package P, a package Q
     * declaring "x" conflicts while P itself does not, so reinstalling the same package passes.
     */
    public final boolean hasConflict(PackageInfo packageInfo, String packageName) {
        if (packageInfo.providers == null) {
            return false;
        }
        for (int n = 0; n < packageInfo.providers.length; n++) {
            ProviderInfo other = packageInfo.providers[n];
            ProviderInfo compare = (ProviderInfo) this.authorityToProvider
                    .get(other.authority);
            if (compare == null) {
                continue;
            }
            if (!compare.authority.equals(other.authority)) {
                continue;
            }
            if (packageName.equals(compare.packageName)) {
                continue;
            }
            CsLogger.logVerbose("ProvidersCache",
                    "found conflicting provider: " + compare.packageName + " "
                            + compare.name + "/" + compare.authority);
            return true;
        }
        return false;
    }
}
