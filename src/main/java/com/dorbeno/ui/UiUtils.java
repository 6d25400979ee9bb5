/*
 * Two static UI helpers. One shows a short toast with a custom layout, pushed down by a fifth of
 * the screen height. The other sets up the shared Universal Image Loader instance with memory and
 * disk caching on by default.
 */
package com.dorbeno.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.util.CsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class UiUtils {
    public static void showToast(Activity activity, String message) {
        View toastRoot = activity.getLayoutInflater().inflate(
            LayoutIds2.customToast, (ViewGroup) activity.findViewById(ViewIds.toastRoot));
        ((TextView) toastRoot.findViewById(ViewIds.toastText)).setText(message);
        Toast toast = new Toast(activity);
        // The display size sets the toast's vertical offset below.
        Point size = new Point(activity.getWindowManager().getDefaultDisplay().getWidth(),
                               activity.getWindowManager().getDefaultDisplay().getHeight());
        toast.setGravity(Gravity.RELATIVE_LAYOUT_DIRECTION,
                         0, (int) (size.y * 0.2F));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        toast.show();
    }

    public static void initImageLoader(Context context) {
        CsLogger.logVerbose("uiutils", "initImageLoader");
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.defaultDisplayImageOptions(defaultOptions);
        // The loader singleton must be initialized this way before any image is loaded through it.
        ImageLoader.getInstance().init(config.build());
    }
}
