/*
 * Activity base that logs, through CsLogger, each lifecycle callback, back press, new intent,
 * finish and launch call it overrides, then delegates to SherlockActivity. The log tag comes from
 * a private static uniqTagName backed by this class's own counter map. finish also reports the
 * pending result by reading the mResultCode and mResultData fields through FieldAccessor. The
 * start wrappers set _inStartActivity around their super calls, so startActivityForResult logs
 * only when called directly. startService is logged and then passed through with its return value.
 */
package com.dorbeno.csui.logging;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorbeno.util.CsLogger;

import java.util.HashMap;

/** Logs basic life cycle info */
public class LoggingSherlockActivity extends SherlockActivity
{
    /**
     * Computed once per instance as fields initialize; every later log line of this instance uses
     * it.
     */
    String logTag = uniqTagName(this);
    
    /**
     * Static, so each new instance of an already-seen class name gets a fresh suffixed tag instead
     * of reusing the first one.
     */
    private static HashMap tagCounts = new HashMap();
    
    // tag is the short class name; repeat instances get a counter and the pid appended
    private static String uniqTagName(Object self)
    {
        String note = "LoggingActivity";
        // Logs under the fixed tag "LoggingActivity" because the instance's own tag is still being
        // computed.
        CsLogger.logInfoFormatted(note, "uniq tag cls=" + self.getClass(), new Object[0]);
        String cName = self.getClass().getName();
        
        String shortCls = cName;
        
        int lastCls = cName.lastIndexOf('.');
        // For a nested class the $ part stays, giving for example Outer$Inner, since only the last
        // dot is cut.
        if (lastCls != -1)
            shortCls = cName.substring(lastCls + 1);
        
        String tag;
        synchronized(tagCounts)
        {
            Integer tagCount = (Integer) tagCounts.get(shortCls);
            if (tagCount == null)
            {
                tagCounts.put(shortCls, 0);
                tag = shortCls + ".log";
            }
            else
            {
                Integer tc = tagCount.intValue() + 1;
                tagCounts.put(shortCls, tc);
                // For MainAct in process 42, instances get MainAct.log, MainAct142.log and
                // MainAct242.log in creation order.
                tag = shortCls + tc + android.os.Process.myPid() + ".log";
            }
        }
        
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The bundle text is built first so that the one onCreate line shows both the saved state
        // and the launching intent; an empty bundle prints nothing after "bundle=".
        StringBuilder bb = new StringBuilder();
        dumpBundle(savedInstanceState, bb);
        CsLogger.logInfoFormatted(logTag, "onCreate bundle=" + bb.toString() + " intent=" + dumpIntent(getIntent()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        CsLogger.logInfoFormatted(logTag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        CsLogger.logInfoFormatted(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Unlike onCreate, this logs the bundle's own toString, with no 500-character cap.
        CsLogger.logInfoFormatted(logTag, "onRestoreInstanceState " + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private static String dumpIntent(Intent intent)
    {
        return intent == null ? "[null]" : intent.toString();
    }
    
    /**
     * Private to this class, with the same format as the fragment's helper: "null", nothing for an
     * empty bundle, or bracketed key=value pairs cut at 500 characters plus "...".
     */
    private static void dumpBundle(Bundle bundle, StringBuilder bb)
    {
        if(bundle == null)
            bb.append("null");
        else if(bundle != null && !bundle.isEmpty())
        {
            StringBuilder bb2 = new StringBuilder();
            
            for(String key: bundle.keySet())
            {
                if(bb2.length() > 0)
                    bb2.append(", ");
                bb2.append(key + "=" + bundle.get(key));
                if(bb2.length() > 500)
                    break;
            }
            
            String inner = bb2.toString();
        
            if(inner.length() > 500)
                inner = inner.substring(0, 500) + "...";
            
            bb.append("[" + inner + "]");
        }
    }
    
    @Override
    protected void onStart()
    {
        CsLogger.logInfoFormatted(logTag, "onStart");
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        CsLogger.logInfoFormatted(logTag, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        CsLogger.logInfoFormatted(logTag, "onResume");
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CsLogger.logInfoFormatted(logTag, String.format("onActivityResult req=%s res=%s data=%s",
                requestCode, 
                resultCode, 
                dumpIntent(data)));
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        CsLogger.logInfoFormatted(logTag, "onBackPressed");
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy()
    {
        CsLogger.logInfoFormatted(logTag, "onDestroy");
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        CsLogger.logInfoFormatted(logTag, "onNewIntent " + dumpIntent(intent));
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onRestart()
    {
        CsLogger.logInfoFormatted(logTag, "onRestart");
        super.onRestart();
    }
    
    @Override
    protected void onStop()
    {
        CsLogger.logInfoFormatted(logTag, "onStop");
        super.onStop();
    }

    // access internal result code, data fields
    private FieldAccessor resultCodeField = new FieldAccessor(this, "mResultCode");
    /**
     * Both lookups run while the instance is constructed; if no class in the chain declares these
     * names, creating the activity throws IllegalArgumentException.
     */
    private FieldAccessor resultDataField = new FieldAccessor(this, "mResultData");
    
    @Override
    public void finish()
    {
        // Values are read when finish runs, before super.finish, so the log shows the result
        // stored at that moment.
        CsLogger.logInfoFormatted(logTag, String.format("finish (setData result=%s %s)",
                resultCodeField.getFieldValue(), 
                resultDataField.getFieldValue()));
        super.finish();
    }
    
    // set while a wrapper start call runs, so startActivityForResult logs direct calls only
    private boolean _inStartActivity;

    @Override
    public void startActivity(Intent intent)
    {
        CsLogger.logInfoFormatted(logTag, "startActivity " + dumpIntent(intent));
        try
        {
            _inStartActivity = true;
            super.startActivity(intent);
        }
        finally
        {
            // Reset in finally, even if the launch throws, so later direct calls are logged again.
            _inStartActivity = false;
        }
    }
    
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode)
    {
        CsLogger.logInfoFormatted(logTag, String.format("startActivityFromChild chd=%s act=%s req=%s",
                child,
                dumpIntent(intent), 
                requestCode));
        try
        {
            _inStartActivity = true;
            super.startActivityFromChild(child, intent, requestCode);
        }
        finally
        {
            _inStartActivity = false;
        }
    }
    
    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode)
    {
        CsLogger.logInfoFormatted(logTag, String.format("startActivityIfNeeded %s req=%s",
                dumpIntent(intent), 
                requestCode));
        
        try
        {
            _inStartActivity = true;
            // The super result is returned after finally has cleared the flag.
            return super.startActivityIfNeeded(intent, requestCode);
        }
        finally
        {
            _inStartActivity = false;
        }
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (!_inStartActivity)
        {
            // direct call only
            CsLogger.logInfoFormatted(logTag, String.format("startActivityForResult %s req=%s",
                    dumpIntent(intent), 
                    requestCode));
        }
        // Always forwards, logged or not, so the flag changes only logging and never the launch.
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public ComponentName startService(Intent service)
    {
        CsLogger.logInfoFormatted(logTag, String.format("startService %s", 
                dumpIntent(service)));
        
        // Passes the superclass's ComponentName through unchanged.
        return super.startService(service);
    }
}
