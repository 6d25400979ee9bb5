/*
 * Reads the active network's link properties by reflection on ConnectivityManager and
 * LinkProperties methods, keeping the interface name and the addresses and DNS servers as
 * host-address strings. All the work happens in the constructor. A failure is logged, and fields
 * not yet set keep their defaults: empty lists and a null name and properties object. toString
 * prefers the platform object's own text.
 */
package com.dorbeno.util;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Reflection wrapper around the link properties of the active network.
 */
public final class LinkProps {
	private List addresses = Collections.<String> emptyList();
	private List dnses = Collections.<String> emptyList();
	private Object linkProperties;
	private String interfaceName;

	public LinkProps(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when no network is active; the lists then stay empty and the name null.
			linkProperties = cm.getClass().getMethod("getActiveLinkProperties").invoke(cm);

			if (linkProperties != null) {
				Collection addressIn = (Collection) linkProperties.getClass().getMethod("getAddresses").invoke(linkProperties);
				Collection dnsServersIn = null;
				try {
					// getDnses is tried first; if looking it up or calling it throws,
					// getDnsServers is used instead.
					dnsServersIn = (Collection) linkProperties.getClass().getMethod("getDnses").invoke(linkProperties);
				} catch (Exception e) {
					dnsServersIn = (Collection) linkProperties.getClass().getMethod("getDnsServers")
							.invoke(linkProperties);
				}
				interfaceName = (String) linkProperties.getClass().getMethod("getInterfaceName").invoke(linkProperties);
				addresses = toAddressStrings(addressIn);
				dnses = toAddressStrings(dnsServersIn);
			}
		} catch (Throwable t) {
			CsLogger.logErrorWithThrowable("linkprops", "ex", t);
		}
	}

	/**
	 * Null or empty input gives an empty list; otherwise the result is an unmodifiable list with
	 * one string per element.
	 */
	private static List toAddressStrings(Collection c) {
		if (c == null || c.isEmpty())
			return Collections.<String> emptyList();

		// addresses are always inet address objects
		ArrayList<String> strings = new ArrayList<>();
		for (Object address : c) {
			// A non-InetAddress element throws ClassCastException, which the constructor catches
			// and logs.
			strings.add(((InetAddress) address).getHostAddress());
		}
		return Collections.unmodifiableList(strings);
	}

	@Override
	public String toString() {
		// delegate to the real properties object when there is one
		if (linkProperties != null) {
			return linkProperties.toString();
		} else {
			// Reached only when linkProperties is null, in which case the name is null and both
			// lists are empty.
			return "[LinkProps: ifname=" + interfaceName + " addrs=" + addresses + " dnses=" + dnses + " ]";
		}
	}

}
