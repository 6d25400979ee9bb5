/*
 * Fragment base that writes one CsLogger line for each lifecycle callback it overrides, then hands
 * the call to the superclass. Each instance gets its log tag from uniqTagName while its fields
 * initialize. The tag comes from a static counter per short class name, shared under a lock by all
 * instances in the process. dumpIntent and dumpBundle turn intents and bundles into bounded
 * printable text. startActivity raises a flag around its super call, so a startActivityForResult
 * reached on this instance meanwhile is not logged twice.
 */
package com.dorbeno.csui.logging;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorbeno.util.CsLogger;

import java.util.HashMap;

/** Logs basic life cycle info */
public class LoggingFragment extends SherlockFragment
{
    /**
     * Set during field initialization, before subclass field initializers run, so an override of
     * uniqTagName() sees subclass fields at default values.
     */
    String logTag = uniqTagName();
    
    public String uniqTagName() {
        return uniqTagName(this);
    }
    
    /**
     * Raw map from short class name to the last counter used; 0 means only the unsuffixed tag has
     * been issued.
     */
    private static HashMap tagCounts = new HashMap();
    
    // tag is the short class name; repeat instances get a counter and the pid appended
    public static String uniqTagName(Object self)
    {
        String note = "LoggingActivity";
        CsLogger.logInfoFormatted(note, "uniq tag cls=" + self.getClass(), new Object[0]);
        String cName = self.getClass().getName();
        
        String shortCls = cName;
        
        // Strips the package, so classes sharing a simple name in different packages share one
        // counter; a name with no dot is used whole.
        int lastCls = cName.lastIndexOf('.');
        if (lastCls != -1)
            shortCls = cName.substring(lastCls + 1);
        
        String tag;
        // Read and update happen under one lock, so two instances created at once cannot get the
        // same count.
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
                // No separator is added: for MyFrag in process 1234, the second instance gets
                // MyFrag11234.log and the third gets MyFrag21234.log.
                tag = shortCls + tc + android.os.Process.myPid() + ".log";
            }
        }
        
        return tag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        CsLogger.logInfoFormatted(logTag, "onCreate bundle=" + dumpBundle(savedInstanceState));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        CsLogger.logInfoFormatted(logTag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity)
    {
        CsLogger.logInfoFormatted(logTag, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        CsLogger.logInfoFormatted(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        CsLogger.logInfoFormatted(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    public static String dumpIntent(Intent intent)
    {
        return intent == null ? "[null]" : intent.toString();
    }
    
    /**
     * Appends "null" for a null bundle, nothing at all for an empty one, and otherwise "[k1=v1,
     * k2=v2]" capped near 500 characters.
     */
    public static void dumpBundle(Bundle bundle, StringBuilder bb)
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
                // Stops adding entries once the text passes 500 characters; the entry that crossed
                // the limit is kept whole and cut below.
                if(bb2.length() > 500)
                    break;
            }
            
            String inner = bb2.toString();
        
            // Example: a single 620-character entry keeps its first 500 characters plus "...",
            // giving "[" + 500 chars + "...]".
            if(inner.length() > 500)
                inner = inner.substring(0, 500) + "...";
            
            bb.append("[" + inner + "]");
        }
    }

    /**
     * An empty bundle yields an empty string, so onCreate logs "bundle=" with nothing after it.
     */
    public static String dumpBundle(Bundle bundle)
    {
        StringBuilder bb = new StringBuilder();
        dumpBundle(bundle, bb);
        return bb.toString();
    }
    
    @Override
    public void onStart()
    {
        CsLogger.logInfoFormatted(logTag, "onStart");
        super.onStart();
    }

    @Override
    public void onPause()
    {
        CsLogger.logInfoFormatted(logTag, "onPause");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        CsLogger.logInfoFormatted(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CsLogger.logInfoFormatted(logTag, String.format("onActivityResult req=%s res=%s data=%s",
                requestCode, 
                resultCode, 
                dumpIntent(data)));
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy()
    {
        CsLogger.logInfoFormatted(logTag, "onDestroy");
        super.onDestroy();
    }
    
    @Override
    public void onStop()
    {
        CsLogger.logInfoFormatted(logTag, "onStop");
        super.onStop();
    }
    
    // set while startActivity runs, so startActivityForResult logs direct calls only
    private boolean inStartActivity;

    @Override
    public void startActivity(Intent intent)
    {
        CsLogger.logInfoFormatted(logTag, "startActivity " + dumpIntent(intent));
        try
        {
            // The finally block clears the flag even if the launch throws, so later direct
            // startActivityForResult calls are still logged.
            inStartActivity = true;
            super.startActivity(intent);
        }
        finally
        {
            inStartActivity = false;
        }
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (!inStartActivity)
        {
            // direct call only
            CsLogger.logInfoFormatted(logTag, String.format("startActivityForResult %s req=%s",
                    dumpIntent(intent), 
                    requestCode));
        }
        super.startActivityForResult(intent, requestCode);
    }
}
