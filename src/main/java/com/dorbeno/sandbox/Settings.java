/*
 * Shows one of several preference screens, picked by the integer "selected_menu" intent extra, and
 * attaches click and change listeners to that screen's entries. Edits to the lock timeout are
 * checked against the policy maximum before they are stored. Each accepted change is sent out as a
 * "dorbeno.action.prefchanged" broadcast. On resume the activity hands off to a login or unlock
 * screen when the sandbox has no key or is locked, passing a one-shot pending intent so that
 * screen can reopen it. Otherwise it focuses the service fetched in onCreate, and onPause
 * refocuses that same service.
 */
package com.dorbeno.sandbox;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import dorbeno.api.ui.ManagementLogoutMsg;

import com.dorbeno.build.VersionInfo;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.IDorbenoApp;
import com.dorbeno.mgmt.PrefXml;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.net.LogSendingPrefs;
import com.dorbeno.install.PkgUtils;
import com.dorbeno.policy.DeviceAdminWrapper;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.ui.IntroActivity;
import com.dorbeno.ui.LegalActivity;
import com.dorbeno.ui.PolicyActivity;
import com.dorbeno.ui.ResetPasscodeActivity;
import com.dorbeno.ui.UninstallIntroActivity;
import com.dorbeno.ui.widgets.ClickableEditTextPreference;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LockStatsReporter;
import com.dorbeno.util.LoggingActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Settings extends PreferenceActivity implements OnPreferenceChangeListener{
	/**
	 * Set from the application in onCreate and used by onResume and onPause, so it is only valid
	 * once onCreate has run.
	 */
	private SandboxServiceClient service = null;

	/**
	 * Keys missing from the loaded XML are skipped silently, so one helper can be used across
	 * screens that define different entries.
	 */
	void setClickListener(String key, OnPreferenceClickListener l){
		Preference p = findPreference(key);
		if (p != null) {
			p.setOnPreferenceClickListener(l);
		}
	}
	
	/**
	 * Unlike setClickListener there is no null check, so the key must exist in the loaded screen
	 * or this throws NullPointerException.
	 */
	void setSummaryText(String key, String text) {
		findPreference(key).setSummary(text);		
	}
    /**
     * Both key and value travel as strings, and only receivers holding
     * "dorbeno.permission.SANDBOX" get the broadcast.
     */
    private void sendPrefChangedBroadcast(String key, String newValue) {
        Intent intent = new Intent("dorbeno.action.prefchanged");
        intent.putExtra("key", key); 
        intent.putExtra("val", newValue);
		CsLogger.logDebug(Settings.class.getSimpleName(), 
		        "sendPrefChanged: %s", LoggingActivity.dumpFullIntent(intent));
        sendBroadcast(intent, "dorbeno.permission.SANDBOX");

    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		service = ((IDorbenoApp)getApplication()).getService();
		Bundle extras = getIntent().getExtras();
		// No extras gives 0, which takes the fallback branch below.
		int selMenu = (extras != null) ? extras.getInt("selected_menu") : 0;
		// Zero or negative ids load the fallback screen, and the branches after this do not run
		// because no valid menu id can be 0 or less.
		if (selMenu <= 0) {
			CsLogger.logErrorPlain(Settings.class.getSimpleName(), "error, no selected menu ID");
			addPreferencesFromResource(PrefXml.fallbackPrefs);
		}
		if (selMenu == ViewIds.settingsMenu){
			CsLogger.logVerbose(Settings.class.getSimpleName(), "showing settings options");
			addPreferencesFromResource(PrefXml.settingsPrefs);
			// The cast requires the XML to define this key as an EditTextPreference.
			final EditTextPreference pref = (EditTextPreference) findPreference(getString(StringIds2.lockTimeoutKey));
			// The wording switches between device-wide and in-app lock timeout texts, but the key
			// and the stored value stay the same.
			if (PolicyClient.getInstance().isFullDevicePasscodeEnabled()) {
                pref.setDialogTitle(StringIds2.deviceLockTimeoutTitle);
                pref.setTitle(getString(StringIds2.deviceLockTimeoutTitle));
                pref.setSummary(getString(StringIds2.deviceLockTimeoutSummary));
                pref.setDialogMessage(getString(StringIds2.deviceLockTimeoutMessage));
			} else {
			    pref.setDialogTitle(StringIds2.lockTimeoutTitle);
			    pref.setTitle(getString(StringIds2.lockTimeoutTitle));                
	            pref.setSummary(getString(StringIds2.lockTimeoutSummary));
	            pref.setDialogMessage(getString(StringIds2.lockTimeoutMessage));
			}
            // An empty value is seeded from the policy lock_timeout, which is in seconds, by
            // integer division into minutes: 900 shows "15" and 90 shows "1".
            if (pref.getText() == null || pref.getText().length() == 0) {
                pref.setText(Integer.toString(PolicyClient.getInstance().getProperties().lock_timeout / 60));
            }
			// Routes edits to onPreferenceChange below, where the range is checked before the
			// value is accepted.
			pref.setOnPreferenceChangeListener(this);
			

			findPreference(getString(StringIds2.broadcastPrefKey)).setOnPreferenceChangeListener(this);

			Preference pin = findPreference(getString(StringIds2.changePasscodeKey));
			// With a full device passcode the device admin password prompt handles the change,
			// otherwise the in-app reset screen does.
			pin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (PolicyClient.getInstance().isFullDevicePasscodeEnabled()) {
					    DeviceAdminWrapper.getInstance().requestPasswordSet(Settings.this);
					} else {
					    startActivity(new Intent(Settings.this, ResetPasscodeActivity.class));
					}
					return true;
				}
			});
			final CheckBoxPreference pref1 =	(CheckBoxPreference) findPreference("user_enabled_logs_sending");
			// This listener only logs the value, and returning true lets the checkbox persist it.
			pref1.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CsLogger.logVerbose(Settings.class.getSimpleName(),"new Value = "+newValue);
					return true;
				}
			});
			// The checkbox is usable only when the policy error_reporting_level is 3 or more, the
			// same threshold disableLogSendingBelowLevel uses. Its checked state comes from
			// LogSendingPrefs, not from the checkbox's own stored value.
			pref1.setEnabled(PolicyClient.getInstance().getProperties().error_reporting_level >= 3);
			pref1.setChecked(LogSendingPrefs.isLogSendingEnabled(Settings.this));
		}  else if (selMenu == ViewIds.accountMenu){
			CsLogger.logVerbose(Settings.class.getSimpleName(), "showing more options");
			addPreferencesFromResource(PrefXml.accountPrefs);

			setClickListener("logout", new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The logout message is sent through MsgHandler, then the screen closes.
					MsgHandler.send(getApplicationContext(), new ManagementLogoutMsg());
					finish();
					return true;
				}
			});

			// The retry entry only shows while the mdm_failure flag is set. A click clears the
			// flag, confirms with a toast and closes the screen.
			if (Prefs.getPrefs().getBoolean("mdm_failure", false)) {
				setClickListener("retry_auto_installer", new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Prefs.getPrefs().putBoolean("mdm_failure", false);
						Toast.makeText(Settings.this, getString(StringIds2.mdmFailureClearedMessage),
								Toast.LENGTH_SHORT).show();
						CsLogger.logVerbose(Settings.class.getSimpleName(), "mdm failure flag cleared");
						finish();
						return true;
					}
				});
			} else {
				// With no failure recorded the entry is taken off the screen rather than left
				// doing nothing.
				getPreferenceScreen().removePreference(findPreference("retry_auto_installer"));				
			}
			
			setClickListener("safe_uninstall", new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Settings.this, UninstallIntroActivity.class);
					startActivity(i);                    
				return true;
				}

			});
			
		}  else if (selMenu == ViewIds.policyStatusMenu){
			CsLogger.logVerbose(Settings.class.getSimpleName(), "showing more policy status");
			addPreferencesFromResource(PrefXml.policyStatusPrefs);

			// A stored value of 0 means no update was recorded, so the current time is used as the
			// base for the expiry date.
			long updateTime = Prefs.getLastUpdate();
			Date udate = null;
			if ( updateTime  == 0 ) {
				udate = new Date(System.currentTimeMillis());
			} else {
				udate = new Date(updateTime);
			}

			double validPeriod = PolicyClient.getInstance().getProperties().policy_expiration_days;

			Calendar c = java.util.Calendar.getInstance();
			c.setTime(udate);
			// The cast truncates fractional days, so a policy_expiration_days of 2.9 adds 2 days.
			c.add(Calendar.DATE, (int)validPeriod);
			// Formats as month-day-year using the default time zone of the Calendar result.
			DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
			String date = df.format(c.getTime());

			setSummaryText("policy_expiration_date", date);
			setSummaryText("policyname", PolicyClient.getInstance().getSettings().policy_name);
			setSummaryText("policy_usb_debug", PolicyClient.getInstance().getProperties().usb_debugging);
			setSummaryText("policy_root_detection_status",
					String.valueOf(PolicyClient.getInstance().getProperties().rooted_detection));

			// The summaries are filled first, then PolicyActivity is opened on top of this screen.
			startActivity(new Intent(Settings.this, PolicyActivity.class));
		}  else if (selMenu == ViewIds.aboutMenu){
			CsLogger.logVerbose(Settings.class.getSimpleName(), "showing more options");
			addPreferencesFromResource(PrefXml.aboutPrefs);

			final int resId = StringIds2.serverNameKey;
			String server = PolicyClient.getInstance().getSettings().server_name;

			// Add the server name to the UI element's summary, so we can tell what server we're connected to.
			Preference p = findPreference(getString(resId));
			if (p != null) {
				p.setSummary(server);
			}

			// The username, space id and app version are shown as read-only summaries.
			setSummaryText("username", PolicyClient.getInstance().getSettings().username);
			setSummaryText("space", Prefs.getSpaceId());
			setSummaryText("sandbox_version", VersionInfo.versionName);
			setClickListener("legal", new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Settings.this, LegalActivity.class);
					startActivity(i);                    
				return true;
				}

			});        
		}  else if (selMenu == ViewIds.developerMenu){
			CsLogger.logVerbose(Settings.class.getSimpleName(), "showing developer options");
			addPreferencesFromResource(PrefXml.developerPrefs);
			// The wipe only runs from the dialog's Yes button. No just dismisses it, and the
			// dialog is cancelable.
			setClickListener("wipe_all_key", new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
			        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			        builder.setCancelable(true);
			        builder.setTitle("Wipe workspace data");
			        builder.setMessage("Are you sure?");
			        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	// AppList.wipeAll runs before the toast and finish, so the screen
			                	// closes only after the wipe call returns.
			                	AppList.wipeAll(Settings.this);
			                	Toast.makeText(Settings.this, getString(StringIds2.workspaceWipedMessage), Toast.LENGTH_SHORT).show();
			                    finish();
			                }
			        })
			        .setNegativeButton("No", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    // User cancelled the dialog
			                }
			        });
			        builder.create().show();  
					
					return true;
				}
			});
			
			setClickListener("show_intro_screen", new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(Settings.this, IntroActivity.class));
					return true;
				}
			});
			setClickListener("clear_cache", new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					PkgUtils.clearCache(getApplicationContext());
					return true;
				}
			});
		    setClickListener("dump_lock_stats", new Preference.OnPreferenceClickListener() {
		        @Override
		        public boolean onPreferenceClick(Preference preference) {
		            LockStatsReporter.dumpLockStats(getApplicationContext());
		            return true;
		        }
		    });			
			// Each helper applies its current stored state to its preference on this screen.
			new DebugModeSetting(this).applyState();
			new BatteryLogSetting(this).applyState();
			new AutoReconnectSetting(this).applyState();
			// The self-test runs each time this screen is created, and its returned text becomes
			// the summary.
			setSummaryText("selftest_result", SandboxServiceClient.selfTest(this));
		}  else if (selMenu == ViewIds.testingMenu){
			CsLogger.logVerbose(Settings.class.getSimpleName(), "showing more options");
			addPreferencesFromResource(PrefXml.testingPrefs);

			setClickListener("crash_mgmt", new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Throws from the click handler on the UI thread, and nothing here catches it.
					throw new IllegalArgumentException("Test crash");                   
				}
			});
			setClickListener("crash_sandbox", new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CsLogger.logVerbose(Settings.class.getSimpleName(),"crashing the sandbox");
					((IDorbenoApp)getApplication()).getService().refocusSandbox();
					return true;
				}
			});
			setClickListener("testing", new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					CsLogger.logVerbose(Settings.class.getSimpleName(),"testing");
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		try {
            Intent intent = null;
            // The missing key is checked before the lock, so a sandbox with no key always goes to
            // login even if it would also count as locked.
            if ( !SandboxServiceClient.hasKey(this)) {
                CsLogger.logInfo(Settings.class.getSimpleName(),"calling auth (sandbox off)");
                intent = new Intent("dorbeno.intent.LOGIN");                
            } else if (SandboxServiceClient.isSandboxLocked(this)) {                
                CsLogger.logInfo(Settings.class.getSimpleName(),"calling auth (sandbox locked)");
                intent = new Intent("dorbeno.intent.UNLOCK");
            }

            if (intent != null) {
                // Wraps this activity's own launching intent, extras and selected_menu included,
                // with request code 0 and FLAG_ONE_SHOT, so the auth screen can reopen the same
                // menu once.
                PendingIntent resumePendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        getIntent(),
                        PendingIntent.FLAG_ONE_SHOT);
                intent.putExtra("origPendingIntent", resumePendingIntent);
                
                // The package that handles the login or unlock action must be signed like this
                // app, or the pending intent is not handed over. If no activity resolves, the
                // resulting NullPointerException falls into the RuntimeException handler below.
                if (getPackageManager().checkSignatures(getPackageName(), 
                        getPackageManager().resolveActivity(intent, 0).activityInfo.packageName)
                               != PackageManager.SIGNATURE_MATCH) {
                    CsLogger.logErrorPlain(Settings.class.getSimpleName(), "Spoofed sandbox.");
                    finish();
                    return;
                }
                
                // This screen finishes after launching auth and comes back only through the
                // pending intent.
                startActivity(intent);
                finish();
                return;
            }
		} catch (RuntimeException ex) {
			Log.e("Settings", "Sandbox disabled.", ex);
			finish();
		}
		
		// Reached when the sandbox has a key and is unlocked, and also after the catch above.
		service.focus();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with service.focus in onResume.
		service.refocus();
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		CsLogger.logDebug(Settings.class.getSimpleName(),
		        "onPreferenceChange %s=\"%s\"", preference.getKey(), newValue);
        boolean ret = true;
        
		// Only the lock timeout key is validated. Every other preference is accepted and broadcast
		// unchanged.
		if (getString(StringIds2.lockTimeoutKey).equals(preference.getKey())) {
			String value = (String) newValue;
			// The policy maximum is in seconds, while the user enters minutes.
			int maximumLocktime = PolicyClient.getInstance().getProperties().lock_timeout;
			// Shows the maximum in whole minutes in the error texts, for example 900 seconds
			// becomes "15".
			String defaultMessage = String.format("%1d", maximumLocktime / 60);
			try {
                int locktimeMin = Integer.parseInt(value);                               
				if (value.length() > 0) {
					int min = Integer.parseInt(value);
					// The long arithmetic keeps large minute values from overflowing int. With a
					// maximum of 900 seconds, 15 gives 900 and is accepted, 16 gives 960 and is
					// rejected, and 0 is rejected.
					if (((long) min) * 60L > maximumLocktime || ((long) min) * 60L <= 0L) {
						// A rejected value reopens the dialog with an alert icon and the error
						// message through triggerClick, and returning false keeps the old value.
						// The cast requires the XML to use ClickableEditTextPreference for this
						// key.
						ClickableEditTextPreference pref = (ClickableEditTextPreference) findPreference(getString(StringIds2.lockTimeoutKey));
						pref.setDialogIcon(getResources().getDrawable(DrawableIds.alertIcon));
						pref.setDialogTitle(StringIds2.lockTimeoutTitle);
						pref.setDialogMessage(String.format(getString(StringIds2.invalidLockTimeoutFormat), defaultMessage));
						pref.triggerClick();
						return false;
					}                    
				}
    			// Stored in milliseconds, so 15 minutes becomes 900000.
    			Prefs.setLockTimeout(((long) locktimeMin) * 60L * 1000L);
			} catch (NumberFormatException nfe) {
				Log.e("Settings", "Timeout must be integer");
				Toast.makeText(this, String.format(getString(StringIds2.invalidLockTimeoutFormat), defaultMessage) , Toast.LENGTH_SHORT).show();
				return false;
			}
			// The new timeout is pushed to the device admin from the device policy before the
			// broadcast goes out.
			DeviceAdminWrapper.getInstance().applyLockTimeout(PolicyClient.getInstance().getDevicePolicy()); 
			sendPrefChangedBroadcast(preference.getKey(), newValue.toString());            
		}  else {
			sendPrefChangedBroadcast(preference.getKey(), newValue.toString());
		}

        
        // ret is never changed, so every path that reaches here accepts the change.
        return ret;
    }
	
	
	
	/**
	 * Clears the user's opt-in in the default shared preferences when the level is below 3,
	 * matching the enable threshold in onCreate. commit writes synchronously.
	 */
	public static void disableLogSendingBelowLevel(Context context, int level) {
		if (level < 3) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().
			 putBoolean("user_enabled_logs_sending", false).
			 commit();
		}
	}
	/**
	 * Update background color of inline preference screen when it is clicked.
	 */
	 @Override
	 public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The superclass result is discarded, and false is always returned.
		super.onPreferenceTreeClick(preferenceScreen,preference);
		// A nested PreferenceScreen opens in its own dialog. Its decor gets a new drawable from
		// this window's background constant state, so the two windows match without sharing one
		// Drawable instance.
		if(preference!=null)
			if(preference instanceof PreferenceScreen)
				if(((PreferenceScreen)preference).getDialog()!=null)
				{
						((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(
								getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}

			return false;
	};
}
