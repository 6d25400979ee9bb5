/*
 * Base Activity that logs each lifecycle callback, activity or service start and finish to
 * CsLogger under a per-instance tag, then hands the call on to Activity. Tags come from
 * uniqTagName, whose static counter map is shared by every class that calls it, including the
 * service and provider bases. Static helpers turn intents and bundles into short strings for those
 * log lines. The startingActivity flag is set around the start methods so that
 * startActivityForResult, when reached from inside one of them, does not write a second line.
 */
package com.dorbeno.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.HashMap;

public class LoggingActivity extends Activity {

    /**
     * Maps a simple class name to the last suffix number handed out for it; every access is
     * synchronized on the map itself, and it lives for the whole process.
     */
    private static HashMap tagCounts = new HashMap();
    
    public String uniqTagName() {
        return uniqTagName(this);
    }
    
    /**
     * Takes the text after the last '.' of the class name, so a nested class keeps its '$'. The
     * first call for a name returns "Name.log" and stores 0. Later calls raise the count and add
     * the process id: the second call gives "Name1.<pid>.log" and the third gives
     * "Name2.<pid>.log".
     */
    public static String uniqTagName(Object o) {
        CsLogger.logInfoFormatted("LoggingActivity", "uniq tag cls=" + o.getClass(), new Object[0]);
        String cons = o.getClass().getName();
        cons = cons.substring(cons.lastIndexOf('.') + 1);
        String retVal = null;
        // The lock makes the read, increment and put one atomic step, so two threads can't get the
        // same suffix.
        synchronized (tagCounts) {
            Object c = tagCounts.get(cons);
            if(c == null) {
                retVal = cons + ".log";
                tagCounts.put(cons, 0);
            }
            else {
                int i = (Integer) c;
                i = i + 1;
                retVal = cons + i + "." + android.os.Process.myPid() + ".log"; 
                tagCounts.put(cons, i);
            }
        }
        return retVal;
    }
    
	/**
	 * Runs during construction, before onCreate, so each instance uses up one counter value even
	 * if it is never created.
	 */
	String logTag = uniqTagName();
    /**
     * Built with this instance and a field name; finish logs getValue() of this accessor and the
     * next one, so the log shows the result set before finishing.
     */
    private FieldAccessor resultCodeAccessor = new FieldAccessor(this, "mResultCode");
    private FieldAccessor resultDataAccessor = new FieldAccessor(this, "mResultData");
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Logs before super.onCreate; a first launch shows "bundle=null" because dumpBundle writes
        // "null" for a missing bundle.
        CsLogger.logInfoFormatted(logTag, "onCreate bundle=" + dumpBundle(savedInstanceState) + " intent=" + dumpIntent(getIntent()), new Object[0]);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        CsLogger.logInfoFormatted(logTag, "onConfigurationChanged", new Object[0]);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        CsLogger.logInfoFormatted(logTag, "onSaveInstanceState", new Object[0]);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        CsLogger.logInfoFormatted(logTag, "onRestoreInstanceState " + savedInstanceState, new Object[0]);
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Null-safe form that relies on Intent.toString; a null intent gives "[null]".
     */
    public static String dumpIntent(Intent i) {
        if (i == null) {
            return "[null]";
        }
        String ret = i.toString();
        return ret;
    }
    
    /**
     * Writes only the parts that are present, for example "Intent { act=X cmp=Y }"; trim drops the
     * leading space of the first part, and extras are added through dumpBundle.
     */
    public static String dumpFullIntent(Intent i) {
        StringBuilder buf = new StringBuilder();
        if (i.getAction() != null) {
            buf.append(" act=" + i.getAction());
        }
        if (i.getComponent() != null) {
            buf.append(" cmp=" + i.getComponent());
        }
        if (i.getData() != null) {
            buf.append(" dat=" + i.getDataString());
        }
        if (i.getExtras() != null) {
            buf.append(" ");
            dumpBundle(i.getExtras(), buf);
        }
        return "Intent { " + buf.toString().trim() + " }" ;
    }

    /**
     * A null bundle appends "null" and an empty one appends nothing. Otherwise it appends "[k1=v1,
     * k2=v2]" in keySet order.
     */
    public static void dumpBundle(Bundle extras, StringBuilder buf) {
        if(extras == null) {
            buf.append("null");
        } else if (extras == null || extras.isEmpty()) {
        } else {
            StringBuilder ex = new StringBuilder();
            for(String key : extras.keySet()) {
                if(ex.length() > 0){
                    ex.append(", ");
                }
                ex.append(key + "=" + extras.get(key));
                // Stops adding entries once the text passes 500 characters, so a large bundle
                // isn't rendered in full.
                if(ex.length() > 500) break;
            }
            String exs = ex.toString();
            // Cuts the text to exactly 500 characters and adds "...". For example, 520 characters
            // become 500 plus "...".
            if(exs.length() > 500) exs = exs.substring(0, 500) + "...";
            buf.append("[" + exs + "]");
        }
    }
    
    public static String dumpBundle(Bundle extras) {
        StringBuilder buf = new StringBuilder();
        dumpBundle(extras, buf);
        return buf.toString();
    }

	@Override
	protected void onStart() {
        CsLogger.logInfoFormatted(logTag, "onStart", new Object[0]);
		super.onStart();
	}

	@Override
	protected void onPause() {
        CsLogger.logInfoFormatted(logTag, "onPause", new Object[0]);
		super.onPause();
	}

	@Override
	protected void onResume() {
        CsLogger.logInfoFormatted(logTag, "onResume", new Object[0]);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The message is formatted here, so an empty argument array is passed.
        CsLogger.logInfoFormatted(logTag, 
                String.format("onActivityResult req=%s res=%s data=%s" ,
                        requestCode, resultCode, dumpIntent(data)), new Object[0]);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        CsLogger.logInfoFormatted(logTag, "onBackPressed", new Object[0]);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
        CsLogger.logInfoFormatted(logTag, "onDestroy", new Object[0]);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		CsLogger.logInfoFormatted(logTag, "onNewIntent " + dumpIntent(intent), new Object[0]);
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart() {
		CsLogger.logInfoFormatted(logTag, "onRestart", new Object[0]);
		super.onRestart();
	}

	@Override
	protected void onStop() {
		CsLogger.logInfoFormatted(logTag, "onStop", new Object[0]);
		super.onStop();
	}

	@Override
	public void finish() {
		// Reads the stored result code and data just before super.finish, so the line shows what
		// the caller will receive.
		CsLogger.logInfoFormatted(logTag, String.format("finish (setData result=%s %s)", resultCodeAccessor.getValue(), resultDataAccessor.getValue()), new Object[0]);
		super.finish();
	}

	/**
	 * True only while one of the three start methods below is inside its super call; the finally
	 * blocks reset it even if super throws.
	 */
	private boolean startingActivity;

	@Override
	public void startActivity(Intent intent) {
		CsLogger.logInfoFormatted(logTag, "startActivity " + dumpIntent(intent), new Object[0]);
		try {
			startingActivity = true;
			super.startActivity(intent);
		}
		finally {
			startingActivity = false;
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		CsLogger.logInfoFormatted(logTag, String.format("startActivityFromChild chd=%s act=%s req=%s", child, dumpIntent(intent), requestCode), new Object[0]);
		try {
			startingActivity = true;
			super.startActivityFromChild(child, intent, requestCode);
		}
		finally {
			startingActivity = false;
		}
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		CsLogger.logInfoFormatted(logTag, String.format("startActivityIfNeeded %s req=%s" ,
				dumpIntent(intent), requestCode), new Object[0]);
		try {
			startingActivity = true;
			return super.startActivityIfNeeded(intent, requestCode);
		}
		finally {
			startingActivity = false;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Activity's start methods can route through startActivityForResult, and they have already
		// logged, so this method logs only when it is called directly.
		if(!startingActivity) { // to avoid duplication
			CsLogger.logInfoFormatted(logTag, String.format("startActivityForResult %s req=%s", dumpIntent(intent), requestCode), new Object[0]);
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public ComponentName startService(Intent service) {
		CsLogger.logInfoFormatted(logTag, String.format("startService %s", dumpIntent(service)), new Object[0]);
		return super.startService(service);
	}
}
