/*
 * UI helpers: one shows a one-button alert on the activity's UI thread, and the other reads a
 * drawable from the context theme.
 */
package com.dorbeno.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public final class UiUtils {

	public static void showAlertDialog(final Activity activity, final CharSequence title, final CharSequence text, final CharSequence btnText, final Runnable runnable)
	{
		CsLogger.logDebugFormatted("uiutils", "showAlertDialog(%s,%s)", title, text);
		// The dialog is built inside runOnUiThread. If the caller is off the UI thread, the method
		// returns, and "done showAlertDialog" may be logged, before the dialog appears.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run()
			{
				CsLogger.logDebugFormatted("uiutils", "showAlertDialog on uithread");
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(activity.getResources().getIdentifier("ic_launcher", "drawable", null));
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setPositiveButton(btnText, new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						// The runnable runs on the UI thread when the positive button is clicked,
						// not when the dialog is dismissed in other ways.
						runnable.run();
					}
				});
				builder.show();
				CsLogger.logDebugFormatted("uiutils", "showAlertDialog done uithread");
			}
		});
		CsLogger.logDebugFormatted("uiutils", "done showAlertDialog");
	}

	public static Drawable getThemedDrawable(Context context, int attr) {
		final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		final Drawable drawable = array.getDrawable(0);
		// The TypedArray is recycled right after its one read. The drawable it returned is still
		// valid after that.
		array.recycle();
		return drawable;
	}
}
