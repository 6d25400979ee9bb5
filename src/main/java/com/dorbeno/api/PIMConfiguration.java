/*
 * Hands email account settings and policy flags to a separately packaged email app through Android
 * intents. buildConfigIntent copies this object's String and boolean fields into intent extras
 * keyed by field name; sendCSPIMConfig broadcasts that intent to the app's receiver, and
 * startCSPIMConfig opens the app's setup screen with it. sendCSPIMPolicy is static and needs no
 * configuration object.
 */
package com.dorbeno.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;

public class PIMConfiguration extends Cmd {
	
	public String email_address;
	public String display_name;
	public String user_name;
	public String server_address;
	public String security_type;
	public String service_type;
	public String activesync_device_id;
	public boolean security_accept_all_certs;
	public String configuration_hash;
	public String server_port;
	
	public final static String emailPkgName = "dorbeno.csapp.com.android.email";
    
	/**
	 * Sends email account configuration data directly to the app's receiver.
	 */
	public void sendCSPIMConfig(Context context){
	    Intent broadcastIntent = buildConfigIntent();
        broadcastIntent.setAction("dorbeno.csapp.com.android.email.cspim.CONF");
        // Limits delivery of the broadcast to components of the email package.
        broadcastIntent.setPackage(emailPkgName);
        context.sendBroadcast(broadcastIntent);
	}
	
	private Intent buildConfigIntent() {
	    Intent broadcastIntent = new Intent();
        //Will throw a classCast exception when adding a type of Obj to intent.
        //Must specify the exact type in either if or if else statements.
        try{
            // getDeclaredFields returns only fields declared by the runtime class, so inherited
            // Cmd fields such as msgid are not copied, while the static String emailPkgName is
            // copied like the instance fields.
            for(Field field: this.getClass().getDeclaredFields()){
                if(field.getType().equals(String.class)){
                    broadcastIntent.putExtra(field.getName(), (String)field.get(this));
                }else if(field.getType().equals(boolean.class)){
                    broadcastIntent.putExtra(field.getName(), field.getBoolean(this));
                }
            }
        }catch(IllegalAccessException ie){
            // After an access failure the loop has stopped, so the returned intent holds only the
            // extras added before it.
            Log.e("PIMConfiguration", "Caught IllegalAccessException in sendConfig()");
        }
        return broadcastIntent;
	}
	
	/**
	 * Starts the email app's setup activity with auto configuration data.
	 */
	public void startCSPIMConfig(Context context) {	    
	    Intent startIntent = buildConfigIntent();
        startIntent.setAction("dorbeno.csapp.com.android.email.activity.setup.AUTO_CONFIG");
        // An explicit component means startActivity throws ActivityNotFoundException if that
        // activity is not installed.
        startIntent.setComponent(new ComponentName(
                emailPkgName, "dorbeno.csapp.com.android.email.activity.setup.AccountSetupIncoming"));
        context.startActivity(startIntent);
    }
	
	/**
	 * Broadcasts a policy change to the email app.
	 */
	public static void sendCSPIMPolicy(boolean allow_auto, boolean allow_manual, Context context){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("dorbeno.csapp.com.android.email.cspim.POLICY");
		broadcastIntent.putExtra("ALLOW_MANUAL_CONF", allow_manual);
		broadcastIntent.putExtra("AUTO_CONF_AVAILABLE", allow_auto);
		broadcastIntent.setPackage(emailPkgName);
		Log.e("PIMConfiguration", "Broadcasting new cspim policy flag: " + Boolean.toString(allow_manual)
				+ " autoConfAvailable: " + Boolean.toString(allow_auto));
		context.sendBroadcast(broadcastIntent);
	}
}
