/*
 * Shows a confirmation dialog for a forgotten passcode. Confirming marks the forgotten-passcode
 * state in shared preferences and broadcasts a sandbox logout message. It then broadcasts a
 * forgot_passcode command that only the app's own package receives, carrying the caller's
 * PendingIntent.
 */
package com.dorbeno.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import dorbeno.api.sandbox.SandboxLogout;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.StringResources;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.util.CsLogger;

public final class ForgotPasscodeDialog {

	public static void show(final Activity this_activity, final PendingIntent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this_activity);
		builder.setTitle(StringResources.fourthStringIdValue).setMessage(StringResources.thirdStringIdValue)
				.setPositiveButton(StringResources.secondStringIdValue,
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int i)
							{
								// These preference writes come before the try block, so they stay
								// in place even when the logout or the broadcast below fails.
								Prefs.getPrefs().putBoolean("forgot_passcode",
										true);
								Prefs.getPrefs().putLong("lock_auth_activity",
										0L);
								CsLogger.logVerbose("ForgotPasscode",
										(new StringBuilder())
												.append("forgot passcode flag = ")
												.append(Prefs
														.getPrefs()
														.getBoolean(
																"forgot_passcode",
																false)).toString());
								final Activity activity = this_activity;
								final PendingIntent intentExtra = intent;
								try
								{
									MsgHandler.send(activity, new SandboxLogout());
									Toast.makeText(activity,
											"device logged out", Toast.LENGTH_LONG).show();
									CsLogger.logDebug("ForgotPasscode",
											"sending forgot_passcode",
											new Object[0]);
									// setPackage keeps this command broadcast inside the calling
									// app's package, and the PendingIntent travels unchanged under
									// the intentExtra key.
									Intent broadcastIntent = (new Intent("dorbeno.action.CMD"))
											.putExtra("cmd",
													"forgot_passcode");
									broadcastIntent.putExtra(
											"sendPincode", true);
									broadcastIntent.putExtra(
											"intentExtra", intentExtra);
									broadcastIntent.setPackage(activity.getPackageName());
									activity.sendBroadcast(broadcastIntent);
								} catch (Throwable tr)
								{
									// Any failure while sending, including one thrown by
									// MsgHandler.send, lands here and is shown to the user as a
									// network message.
									Toast.makeText(activity,
											"Not connected to network", Toast.LENGTH_LONG)
											.show();
									tr.printStackTrace();
								}
							}
						})
						.setNegativeButton(StringResources.firstStringIdValue, null);
		builder.show();
	}
}
