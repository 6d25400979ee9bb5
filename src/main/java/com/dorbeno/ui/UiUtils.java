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

import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.b.a.b.f;
import com.b.a.b.h;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.util.CsLogger;

public final class UiUtils {
    public static void showToast(Activity activity, String message) {
        View toastRoot = activity.getLayoutInflater().inflate(
            LayoutIds2.customToast, (ViewGroup) activity.findViewById(ViewIds.toastRoot));
        ((TextView) toastRoot.findViewById(ViewIds.toastText)).setText(message);
        Toast toast = new Toast(activity);
        Point size = new Point(activity.getWindowManager().getDefaultDisplay().getWidth(),
                               activity.getWindowManager().getDefaultDisplay().getHeight());
        // The vertical offset is 20% of display height; for example, 1920 px gives an offset of
        // 384 px.
        toast.setGravity(Gravity.RELATIVE_LAYOUT_DIRECTION,
                         0, (int) (size.y * 0.2F));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        toast.show();
    }

    public static void initImageLoader(Context context) {
        CsLogger.logVerbose("uiutils", "initImageLoader");
        d_2 defaultOptions = new e_2().a()
            .b()
            .a(Bitmap.Config.RGB_565)
            .c();
        h config = new h(context);
        config.a(defaultOptions);
        f.a().a(config.a());
    }
}
