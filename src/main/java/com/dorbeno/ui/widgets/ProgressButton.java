package com.dorbeno.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class ProgressButton extends Button{
    private Paint progressPaint;
    private Paint trackPaint;
    private float progress;
    public ProgressButton(Context ctx) {
        super(ctx);
        initPaints();
    }

    public ProgressButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initPaints();
    }

    private void initPaints() {
        progressPaint = new Paint();
        progressPaint.setARGB(255, 0, 150, 0);
        progressPaint.setStrokeWidth(6);
        trackPaint = new Paint();
        trackPaint.setARGB(255, 255, 255, 255);
        trackPaint.setStrokeWidth(6);
    }

    public ProgressButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initPaints();
    }

    public final void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero, negative and NaN progress draw nothing. For a clip spanning 0 to 204, the line
        // runs from 2 to 202; progress 0.5 puts the split at 2 + 0.5 × 200 = 102.
        if (progress != 0 && !Float.isNaN(progress)) {
            if (progress > 0) {
                Rect clip = canvas.getClipBounds();
                final int right = clip.right - 2;
                final int left = clip.left + 2;
                final int bottom = clip.bottom - 6;
                canvas.drawLine(left, bottom, left + progress * (right - left), bottom, progressPaint);
                canvas.drawLine(left + progress * (right - left), bottom, right, bottom, trackPaint);
            }
        }
    }
}
