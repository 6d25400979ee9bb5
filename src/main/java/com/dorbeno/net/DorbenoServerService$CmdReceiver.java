/*
 * Dispatches broadcast commands named by the cmd extra. Passcode commands start activities from
 * the running service instance, and log and crash commands call the service's upload helpers.
 * File-upload results go to the backend through the persistent command channel, and messages go
 * into PersistentQueue. An unmatched cmd does nothing, and each handled command ends with a debug
 * line naming it.
 */
package com.dorbeno.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.RequestCodes;
import com.dorbeno.csshared.NotificationHelper;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.ui.ForgotPasscodeActivity;
import com.dorbeno.ui.ResetPasscodeActivity;
import com.dorbeno.ui.frag.ConfigurationWizardFragment;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.PersistentQueue;

import java.io.File;

public class DorbenoServerService$CmdReceiver  extends BroadcastReceiver {
	  public void onReceive(Context paramContext, Intent paramIntent) {
		    String str1 = paramIntent.getStringExtra("cmd");
		    CsLogger.logDebug("csnet", "CmdReceiver:onReceive cmd=%s", str1);

		    // A missing cmd logs the done line itself and returns, since the try/finally below has
		    // not been entered yet.
		    if (str1 == null)
		    {
		      CsLogger.logDebug("csnet", "CmdReceiver:done onReceive cmd=%s", str1);
		      return;
		    }
		    try
		    {
		            if (str1.equals("forgot_passcode"))
		            {
		              // Any exception in this branch, such as the service instance being null or
		              // the pin request throwing, is shown to the user as a "Not connected to
		              // network" toast.
		              try {
			                // The pin-code request is sent only when sendPincode is true; the
			                // activity starts either way.
			                if (paramIntent.getBooleanExtra("sendPincode", false)) {
			                  CsLogger.logVerbose("csnet","sending pin code");
			                  DorbenoServerService.getPersistentCommands().forgot_passcode();
			                }

			                Intent localIntent = new Intent(DorbenoServerService.getInstance(), ForgotPasscodeActivity.class);

			                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
			                // from a non-activity context.
			                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                // Passes the caller's intentExtra parcelable on to the activity.
			                localIntent.putExtra("intentExtra", (Parcelable) paramIntent.getParcelableExtra("intentExtra"));
			                DorbenoServerService.getInstance().startActivity(localIntent);
		              }
		              catch (Exception localException4) {
		            	  Toast.makeText(paramContext, "Not connected to network", Toast.LENGTH_LONG).show();
		              }
		            }else if (str1.equals("log")) {
		                DorbenoServerService.sendCrashLog(null, paramIntent.getStringExtra("text"));
		              }
		              else if (str1.equals("system_info")) {
		                DorbenoServerService.sendAlertOnce(paramIntent.getStringExtra("details"));
		              }
		              else if ((str1.equals("send_to_server")) || (str1.equals("unsupported_in_workspace"))) {
		                // Queued only when the policy's error_reporting_level is above 0; at 0
		                // both commands are dropped silently.
		                if (PolicyClient.getInstance().getProperties().error_reporting_level > 0) {
		                  String str7 = paramIntent.getStringExtra("message_extra");
		                  // The logged size counts 0 for a null or empty message.
		                  CsLogger.logTruncated("csnet", "sending persistent message: ", str7 + " of size :" + (TextUtils.isEmpty(str7) ? 0 : str7.length()));
		                  PersistentQueue.enqueue(str7);
		                }
		              }
		              else if (str1.equals("send_crash_log")) {
		                DorbenoServerService.sendCrashLog(null, null);
		              }
		              else if (str1.equals("upload_log_after_crash"))
		              {
		                DorbenoServerService.sendCrashLog(paramIntent.getStringExtra("pkg"), paramIntent.getStringExtra("comment"));
		              }
		              else if (str1.equals("upload_zip_log"))
		              {
		                File localFile;
		                String str2 = paramIntent.getStringExtra("pkg");
		                String str3 = paramIntent.getStringExtra("comment");
		                String str6 = paramIntent.getStringExtra("zip");
		                // A missing zip extra passes a null file to sendCrashLog, and the
		                // broadcast result data is then null too.
		                if (str6 != null)
		                  localFile = new File(str6);
		                else
		                  localFile = null;

		                DorbenoServerService.sendCrashLog(str2, str3, localFile);
		                // The zip path and RequestCodes.REQUEST_CODE become the broadcast result,
		                // which the sender of an ordered broadcast can read back.
		                setResultData(str6);
		                setResultCode(RequestCodes.REQUEST_CODE);
		              }
		              else if (str1.equals("command_type_file_sent"))
		              {
		                String str5 = paramIntent.getStringExtra("filename_extra");
		                // success defaults to true, so a broadcast without that extra is reported
		                // as a success.
		                boolean bool = paramIntent.getBooleanExtra("success", true);
		                String str6 = paramIntent.getStringExtra("failure_reason");
		                String str7 = paramIntent.getStringExtra("exception");
		                BackendPersistentCommands.FilesSent filesSent = new BackendPersistentCommands.FilesSent();

		                if (bool) {
		                  // On success, a missing or empty filename is sent as an empty uri with a
		                  // nothing-uploaded summary; on failure, only the reason and exception
		                  // strings are filled in.
		                  if (TextUtils.isEmpty(str5)) {
		                    str5 = "";
		                    filesSent.summary = "Nothing was uploaded to S3.";
		                  }
		                  else {
		                    filesSent.summary = "Uploaded file to S3";
		                  }
		                  filesSent.uri = str5;
		                  filesSent.details = "Send files command completed succesfully";
		                  filesSent.success = true;
		                } else {
		                  filesSent.success = false;
		                  filesSent.details = str6;
		                  filesSent.exception = str7;
		                }
		                DorbenoServerService.getPersistentCommands().files_sent(filesSent);
		              }
		              else if (str1.equals("force_reset_passcode"))
		              {
		                CsLogger.logVerbose("csnet","starting force reset passcode");
		                Intent localIntent = new Intent(DorbenoServerService.getInstance(), ResetPasscodeActivity.class);

		                // reason is copied only when it is non-empty, so the activity sees no
		                // extra at all rather than an empty string.
		                if (!TextUtils.isEmpty(paramIntent.getStringExtra("reason"))) {
		                  localIntent.putExtra("reason", paramIntent.getStringExtra("reason"));
		                }

		                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                // Forwards the original origPendingIntent parcelable to the reset
		                // activity.
		                localIntent.putExtra("origPendingIntent", (Parcelable) paramIntent.getParcelableExtra("origPendingIntent"));
		                DorbenoServerService.getInstance().startActivity(localIntent);
		              }
		              else if (str1.equals("cancel_login_notification")) {
		                  NotificationHelper.getInstance(paramContext).cancelNotification();
		              }else if (str1.equals("td_config_changed")) {
		            	 ConfigurationWizardFragment.recordConfigurationHash(paramContext);
		              }
		            }
		    finally
		    {
		      // Runs for every command that reaches the try, also when a branch throws.
		      CsLogger.logDebug("csnet", "CmdReceiver:done onReceive cmd=%s", str1);
		    }
		  }
}
