/*
 * Turns a registration key into a server address and starts the server service with it.
 * startRegistration runs on a new thread. It loads a JSON object of domains from the register_json
 * string resource, or uses a one-entry stub in stub mode, and saves the pairs to preferences and
 * to the static domainMap. It then looks up the domain by the key's first character. Failures and
 * unknown keys are reported as coded Messages to the caller's Handler. setAppContext must be
 * called first, because fetching the list and starting the service both read appContext.
 */
package com.dorbeno.mgmt;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.net.DorbenoServerService;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.KeyValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import com.dorbeno.mgmt.R;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyRegistrationManager {
    /**
     * Holds the list from the most recent getDomains call. Both getDomains and the registration
     * thread assign it.
     */
    static TreeMap domainMap = null;
    static Context appContext;

    public static void setAppContext(Context c) {
        appContext = c;
    }

    /**
     * Both paths store the map in domainMap before returning it. Stub mode skips the network and
     * preferences. Unparsable JSON throws LegacyDomainListException instead of returning null, and
     * domainMap keeps its previous value.
     */
    public static TreeMap getDomains() throws LegacyDomainListException, IOException {
        if (DebugPrefs.isStubEnabled()) {
            domainMap = new TreeMap<String, String>();
            domainMap.put("5", "wss://localhost");
            return domainMap;
        }
        String domainsResponse = HttpFetcher.fetch(appContext.getString(R.string.register_json));
        TreeMap domains = parseDomains(domainsResponse);

        if (domains == null) {
            throw new LegacyDomainListException("domain list could not be parsed. url is " + appContext.getString(R.string.register_json));
        }

        domainMap = domains;
        return domains;
    }

    /**
     * Copies each top-level JSON key and its string value into a KeyValueMap, which is returned as
     * the TreeMap. The map is saved to shared preferences only after every pair has been read, so
     * a JSONException part way through saves nothing and returns null.
     */
    private static TreeMap parseDomains(String json) {
        KeyValueMap prefs = null;
        CsLogger.logVerbose("RegistrationManager", "getting domains");
        JSONObject domains;
        try {
            domains = new JSONObject(json);
            prefs = new KeyValueMap("domains_prefs");
            Iterator keys = domains.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                prefs.put(key, domains.getString(key));
            }
            CsLogger.logVerbose("RegistrationManager", "parsed domains = " + prefs);

            prefs.saveTo(Prefs.getPrefs());
        } catch (JSONException e) {
            CsLogger.logVerbose("RegistrationManager", "error parsing json");
            e.printStackTrace();

            return null;
        }

        return prefs;
    }

    /**
     * Returns at once and does the work on a new thread. regKeyArg and handlerArg are dereferenced
     * on that thread, so a null for either ends the thread with an exception instead of a Message.
     */
    public static void startRegistration(final String regKeyArg,
                                         final String deviceIdArg, final Handler handlerArg) {
        (new Thread(new Runnable() {
            final String regKey = regKeyArg;

            final Handler handler = handlerArg;

            final String deviceId = deviceIdArg;

            public void run() {
                final ArrayList nvp = new ArrayList();
                // Spaces are removed, so "5 12 34" becomes "51234", selects domain key "5", and is
                // passed to the service without spaces.
                final String cleanKey = regKey.replaceAll(" ", "");
                nvp.add(new BasicNameValuePair("reg_key", cleanKey));

                Message msg = handler.obtainMessage();
                // 4000 is kept only when no domain matches, because each catch below sets its own
                // code. A successful lookup sends no message.
                msg.what = 4000;
                try {
                    domainMap = getDomains();

                    // the first character of the registration key selects the domain
                    String selected = cleanKey.length() > 0 ? cleanKey.substring(0, 1) : "";
                    // An empty regKey selects no domain, so the 4000 message below is sent.
                    final String domain = (String) domainMap.get(selected);

                    // isEmpty is true both for a missing entry (null) and for an empty value, so a
                    // first character that is not in the map ends here.
                    if (TextUtils.isEmpty(domain)) {
                        CsLogger.logVerbose("RegistrationManager", "error parsing response");
                        msg.obj = "Couldn't parse response";
                        msg.sendToTarget();

                    } else {
                        CsLogger.logVerbose("RegistrationManager", "selected domain = " + domain);

                        CsLogger.logVerbose("RegistrationManager", "Registration succesfull");
                        String regUrl = domain;
                        startServerService(regUrl, deviceId, cleanKey);
                    }

                } catch (LegacyDomainListException e) {
                    CsLogger.logVerbose("RegistrationManager", "reg error " + e.getMessage());
                    msg.obj = "internal server error";
                    msg.what = 4004;
                    msg.sendToTarget();
                } catch (ClientProtocolException e) {
                    // ClientProtocolException is a subclass of IOException, so this catch must
                    // come first to be reachable. Protocol errors get 4005 and other I/O errors
                    // get 4002.
                    CsLogger.logVerbose("RegistrationManager", "error getting domains " + e.getMessage());
                    msg.obj = "error getting domains";
                    msg.what = 4005;
                    msg.sendToTarget();
                } catch (IOException e) {
                    CsLogger.logVerbose("RegistrationManager", "connectivity error " + e.getMessage());
                    msg.obj = "error connectiong to server";
                    msg.what = 4002;
                    msg.sendToTarget();
                }

            }

        })).start();

    }

    // strips the "https://" or "wss://" prefix before starting the server service
    private static void startServerService(String url, String deviceId, String regKey) {
        if (url.startsWith("https")) {
            url = url.substring(8);
        } else if (url.startsWith("wss")) {
            url = url.substring(6);
        }
        DorbenoServerService.startWithCredentials(appContext, url, deviceId, regKey);
    }

    public static boolean updatesPending = false;
    public static boolean googlePlayShown = false;

    public static void startNextScreen(Activity act) {
        CsLogger.logVerbose("RegistrationManager", "starting next screen "
                + act.getComponentName().getClassName());


    }

}
