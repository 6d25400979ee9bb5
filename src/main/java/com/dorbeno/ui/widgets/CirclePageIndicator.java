/*
 * Draws a centered row of circles, one per page of a bound ViewPager, filling the circle at
 * currentPage and stroking the rest. Binding through a() records the pager's current item and
 * registers this view as its page-change listener, so onPageSelected updates currentPage and
 * redraws. The two scroll callbacks do nothing. Until a pager with an adapter is bound, onDraw
 * draws nothing.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, the selected page's circle filled.
 */
public class CirclePageIndicator extends View implements PageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2f);
    }

    /**
     * Follows the pages of the given pager.
     */
    public final void a(ViewPager pager) {
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        // setOnPageChangeListener keeps a single listener, so any listener already set on the
        // pager is replaced.
        pager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Radius is a third of the padded height and centers sit three radii apart, leaving a
        // one-radius gap; e.g. height 30, no padding, width 100, 3 pages: radius 10, step 30,
        // first center x = (100 - 60) / 2 = 20.
        float radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
        float step = radius * 3f;
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
