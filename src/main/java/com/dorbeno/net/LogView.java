/*
 * Shows text in a TextView inside a ScrollView. On a draw while scrollPending is set, it copies
 * spannable into the text view, clears the flag, and scrolls to the bottom 20 ms later.
 */
package com.dorbeno.net;

import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

public class LogView extends ScrollView {
	private TextView textView;
	private boolean scrollPending;
	private String tag="tag";
	
	public LogView(Context context, AttributeSet attrs){
		super(context,attrs);
		this.textView = new TextView(context);
		addView(this.textView);
	}
	
	SpannableStringBuilder spannable = new SpannableStringBuilder();
	
	@Override
	protected void onDraw(Canvas canvas) {
		if( this.scrollPending ){
	        this.textView.setText(spannable);
	        this.scrollPending = false;
	        // The delay lets the new text be laid out first, so fullScroll sees the new content
	        // height.
	        postDelayed(new Runnable(){
	        		public void run(){
	        			fullScroll(ScrollView.FOCUS_DOWN);
	        		}
	        }, 20L);
		}
		super.onDraw(canvas);
	}
}
