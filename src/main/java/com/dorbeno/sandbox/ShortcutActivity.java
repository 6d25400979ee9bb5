/*
 * Handles three intent paths. ACTION_CREATE_SHORTCUT opens a picker list and returns a launcher
 * shortcut for the chosen component as this activity's result. dorbeno.action.INSTALL_SHORTCUT
 * checks the caller, turns the component in the intent's data URI into a shortcut and broadcasts
 * it to the launcher. Any other action launches the target component with the dorbeno MAIN action
 * in a new task. The component field is set by whichever path runs and is then read by
 * buildShortcutIntent.
 */
package com.dorbeno.sandbox;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.dorbeno.util.CsLogger;

import java.net.URISyntaxException;

/**
 * Creates, installs and launches shortcuts to sandboxed activities.
 */
public class ShortcutActivity extends Activity {

  /**
   * Target activity of the shortcut; it comes from the extra, from the data URI or from the picker
   * result, depending on the path.
   */
  private ComponentName component = null;

  /**
   * Zero means not yet computed, so getIconSize works out the size on first use and then reuses
   * it.
   */
  private int iconSize = 0;

  /**
   * @return The launcher icon size, widened to the browser icon's width if that is larger.
   */
  private int getIconSize() {
    if (iconSize == 0) {
      // Starts from the platform launcher icon dimension in pixels, rounded down.
      iconSize = new Float(getResources().getDimension(android.R.dimen.app_icon_size)).intValue();
      try {
        // Uses the larger browser icon width when that package exists; if it is absent, the
        // exception is ignored and the platform size stays.
        Bitmap browserBitmap = ((BitmapDrawable)
            getPackageManager().getApplicationIcon("com.android.browser")).getBitmap();
        if (browserBitmap.getWidth() > iconSize) {
          iconSize = browserBitmap.getWidth();
        }
      } catch (PackageManager.NameNotFoundException e) {}
    }
    return iconSize;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    final String action = intent.getAction();
    // An explicit component in the extra takes priority on every path over the one parsed from the
    // data URI.
    component = (ComponentName) intent.getParcelableExtra("com.dorbeno.sandbox.shortcut");
    if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
      if (component == null) {
        // With no preset component, a picker list is opened under request code 1; onActivityResult
        // finishes the flow.
        Intent appList = new Intent(this, StaticAppList.class);
        appList.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appList.putExtra("com.dorbeno.sandbox.shortcut", "?");
        startActivityForResult(appList, 1);
      }
    } else if ("dorbeno.action.INSTALL_SHORTCUT".equals(action)) {
      // Requests that fail the caller check do no work, but the activity still finishes.
      if (isCallerAllowed(intent)) {
        try {
          Uri shortcutUri = intent.getData();
          Intent mainIntent = null;
          if (shortcutUri != null) {
            // The data holds a whole intent serialized by toUri, and only its component is used.
            mainIntent = Intent.parseUri(shortcutUri.toString(), 0);
            component = mainIntent.getComponent();
          }
          CsLogger.logInfo("ShortcutActivity", "Component from shortcut data: " + component);
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
        if (component != null) {
          Intent newIntent = buildShortcutIntent();
          if (newIntent != null) {
            // Sends the built shortcut extras as a legacy launcher install broadcast from the
            // application context.
            newIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(newIntent);
          }
        }
      }
      finish();
    } else {
      // A shortcut tap normally carries its target only in the data URI, written by
      // buildShortcutIntent's shortcutIntent.
      if (component == null) {
        try {
          Uri shortcutUri = intent.getData();
          if (shortcutUri != null) {
            Intent mainIntent = Intent.parseUri(shortcutUri.toString(), 0);
            component = mainIntent.getComponent();
          }
          CsLogger.logInfo("ShortcutActivity", "Component from shortcut data: " + component);
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
      }
      if (component != null) {
        // The custom MAIN action addresses the component inside the sandbox and not the normal
        // launcher entry.
        Intent launcherIntent = new Intent("dorbeno.android.intent.action.MAIN");
        launcherIntent.setComponent(component);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CsLogger.logInfo("ShortcutActivity", "Launching: " + launcherIntent);
        startActivity(launcherIntent);
        finish();
      }
    }
  }

  /**
   * Accepts either a PendingIntent token whose target package is this app, as created by
   * installShortcut, or a calling package that holds the sandbox permission.
   */
  private boolean isCallerAllowed(Intent intent) {
    PendingIntent token = (PendingIntent) intent.getParcelableExtra("com.dorbeno.sandbox.shortcut_token");
    if (token != null && getPackageName().equals(token.getTargetPackage())) {
      return true;
    }
    // getCallingPackage is non-null only for callers that started this activity for a result, so
    // any other caller must present the token.
    String caller = getCallingPackage();
    return caller != null && getPackageManager().checkPermission("dorbeno.permission.SANDBOX", caller)
        == PackageManager.PERMISSION_GRANTED;
  }

  private Intent buildShortcutIntent() {
    ActivityInfo info = null;
    PackageManager pm = getPackageManager();
    try {
      // Returns null after showing a toast when the component no longer exists, and both callers
      // then skip the shortcut.
      info = pm.getActivityInfo(component, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Toast.makeText(ShortcutActivity.this, "Activity not found", Toast.LENGTH_LONG).show();
      e.printStackTrace();
      return null;
    }
    CsLogger.logInfo("ShortcutActivity", "SHORTCUT: " + component);
    Drawable icon = info.loadIcon(pm);
    // Draws the icon onto a bitmap at its intrinsic size so it can be sent as EXTRA_SHORTCUT_ICON.
    Bitmap bitmap = Bitmap.createBitmap(
        icon.getIntrinsicWidth(),
        icon.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    icon.draw(canvas);

    CharSequence label = info.loadLabel(pm);
    ComponentName choice = component;
    DisplayMetrics metrics = new DisplayMetrics();
    metrics.setToDefaults();

    CsLogger.logInfo("ShortcutActivity", "Density: " + metrics.density);
    CsLogger.logInfo("ShortcutActivity", "DensityDpi: " + metrics.densityDpi);
    CsLogger.logInfo("ShortcutActivity",
        "Image size: " + bitmap.getWidth() + "x" + bitmap.getHeight() + "-" + bitmap.getDensity());
    // Compares physical width in width times dpi units against the target at 160 dpi; for example,
    // a 72 pixel bitmap at 240 dpi gives 17280 and a 48 pixel target gives 7680, so it is rescaled
    // to 48x48, while a 48 pixel bitmap at 160 dpi matches and is kept.
    if (bitmap.getWidth() * bitmap.getDensity() != getIconSize() * 160) {
      CsLogger.logInfo("ShortcutActivity",
          "scaling icon from "
          + bitmap.getWidth() + "x" + bitmap.getHeight() + "-" + bitmap.getDensity()
          + " to " + getIconSize() + "x" + getIconSize() + "-" + metrics.density * metrics.densityDpi
          );
      Bitmap bmp = Bitmap.createScaledBitmap(bitmap, getIconSize(), getIconSize(), true);
      bitmap = bmp;
    }

    Intent newIntent = new Intent(Intent.ACTION_MAIN);
    Intent shortcutIntent = new Intent("dorbeno.android.intent.action.MAIN");
    shortcutIntent.setComponent(choice);
    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Stamps the creation time on each shortcut intent.
    shortcutIntent.putExtra("cstimestamp", System.currentTimeMillis());
    newIntent.setClassName(this, getClass().getName());
    newIntent.setData(Uri.parse(shortcutIntent.toUri(0)));
    Intent intent = new Intent();
    // The result holds only the standard shortcut extras: the launch intent, the label and the
    // icon bitmap.
    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
    return intent;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    CsLogger.logInfo("ShortcutActivity", "RESULT: " + data);
    super.onActivityResult(requestCode, resultCode, data);
    // Only the picker request that succeeded builds a result; on cancel or a missing activity the
    // activity finishes without setting one.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      component = data.getComponent();
      Intent newIntent = buildShortcutIntent();
      if (newIntent != null) {
        setResult(Activity.RESULT_OK, newIntent);
      }
    }
    finish();
  }

  /**
   * Wraps the given intent as the data URI of an install request to this activity and attaches an
   * immutable broadcast PendingIntent, whose target package isCallerAllowed then matches against
   * this app.
   */
  public static void installShortcut(Context context, Intent intent) {
    Intent shortcutIntent = new Intent("dorbeno.action.INSTALL_SHORTCUT");
    shortcutIntent.setComponent(new ComponentName(context, ShortcutActivity.class));
    shortcutIntent.setData(Uri.parse(intent.toUri(0)));
    shortcutIntent.putExtra("com.dorbeno.sandbox.shortcut_token", PendingIntent.getBroadcast(context, 0,
        new Intent("dorbeno.action.INSTALL_SHORTCUT"), PendingIntent.FLAG_IMMUTABLE));
    context.startActivity(shortcutIntent);
  }

  /**
   * Picker variant started for shortcut creation; it reports itself as sandbox-exempt through the
   * overridden hook.
   */
  public static class StaticAppList extends AppList {
    @Override
    protected final boolean isSandboxExempt() {
      return true;
    }
  }
}
