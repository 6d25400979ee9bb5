/*
 * Policy listener that derives a log level from policy properties and persists it in log-prefs
 * when it differs from the stored value.
 */
package com.dorbeno.logserver;

import android.content.Context;

import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.PolicySettings;
import com.dorbeno.policy.CSAPolicyManagerListener;

final class LogServer$5 extends CSAPolicyManagerListener
{
    @Override
    protected final void onPolicyChanged(PolicyProperties props, PolicySettings settings)
    {
        int loglevel;

        // An explicit non-negative log_level wins. In this branch logLevel takes the new value
        // only when an instance exists and the stored value differed; otherwise it keeps the
        // stored value read by the condition.
        if (props.log_level >= 0) {
            loglevel = props.log_level;
            if ((LogServer.instance != null) && (LogServer.logLevel = LogServer.instance.context.getSharedPreferences("log-prefs", 0).getInt("log_level", 0)) != loglevel)
            {
                LogServer.instance.context.getSharedPreferences("log-prefs", 0).edit().putInt("log_level", loglevel).commit();
                LogServer.logLevel = loglevel;
            }
        }
        else
        {
            // Without an explicit level, error_reporting_level 3 or higher maps to 1 and anything
            // lower to 0, e.g. 2 gives 0. In this branch logLevel is always set to the result.
            loglevel = props.error_reporting_level >= 3 ? 1 : 0;
            if ((LogServer.instance != null) && (LogServer.logLevel = LogServer.instance.context.getSharedPreferences("log-prefs", 0).getInt("log_level", 0)) != loglevel)
            {
                LogServer.instance.context.getSharedPreferences("log-prefs", 0).edit().putInt("log_level", loglevel).commit();
            }
            LogServer.logLevel = loglevel;
        }
    }

    LogServer$5(Context context) { super(context); }
}
