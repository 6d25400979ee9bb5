/*
 * A view that spins a drawable continuously while attached. Attaching posts a runnable that
 * invalidates the view and reposts itself every 20 ms, and detaching removes it. onDraw takes the
 * angle from the wall-clock time, so the spin speed does not depend on how often frames arrive.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.dorbeno.mgmt.DrawableIds;

public class Sync extends View {
    private Drawable spinnerDrawable;
    private Rect bounds = new Rect();
    Handler handler = new Handler();
    Runnable frameTicker = new Runnable() {
        public void run() {
            invalidate();
            // Invalidates the view
            handler.postDelayed(this, 20); // Wait for next frame
        };
    };
    long startTime;
    public Sync(Context context) {
        super(context);
        loadDrawable();
    }

    public Sync(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawable();
    }

    public Sync(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDrawable();
    }

    private void loadDrawable() {
        spinnerDrawable = getContext().getResources().getDrawable(DrawableIds.sync_spinner);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTime = SystemClock.uptimeMillis();
        // Removing first keeps a repeated attach from running two tickers at once.
        handler.removeCallbacks(frameTicker);
        handler.post(frameTicker);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(frameTicker);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        long time = System.currentTimeMillis();
        long speed = 2000;
        // One full turn every 2000 ms: at 500 ms into the cycle the rotation is 500 / 2000 × 360 =
        // 90 degrees.
        long timeInCycle = time % speed;
        float rotation = timeInCycle / (float)speed * 360;
        canvas.getClipBounds(bounds);
        int verticalOffset = bounds.top;
        int horizontalOffset = bounds.left;
        int bottom = bounds.bottom;
        int right = bounds.right;
        int visibleWidth = right - horizontalOffset;
        // Each side is inset by a tenth of the clip width. A 100 × 100 clip gives a 10-pixel
        // inset, so the drawable fills 80 × 80.
        int safetyMargin = visibleWidth / 10;
        spinnerDrawable.setBounds(horizontalOffset + safetyMargin, verticalOffset + safetyMargin,
                                  right - safetyMargin, bottom - safetyMargin);
        // save and restore keep the rotation from affecting anything drawn later on this canvas.
        canvas.save();
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
        spinnerDrawable.draw(canvas);
        canvas.restore();
    }
}
