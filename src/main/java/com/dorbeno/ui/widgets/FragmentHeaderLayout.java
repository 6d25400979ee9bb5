/*
 * Draws the header strip of a pane from a ConfigItem: the item's title plus one of its status
 * icons. The constructor inflates the header layout into itself, looks up the title and three icon
 * views, and then calls refresh. refresh reads the item's availability and configuration state on
 * every call. An unavailable item hides the whole header, a configured one shows only the right
 * icon, and an unconfigured one shows the left icon as a button that starts setup.
 */
package com.dorbeno.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.frag.ConfigItem;

/**
 *
 * A class responsible for drawing the line at the top of each fragment pane
 * with the fragment title and an icon, depending on the connection/configuration status
 */
public final class FragmentHeaderLayout extends LinearLayout {
    private TextView titleView;
    private ImageView leftIcon;
    private ImageView rightIcon;
	private ImageView extraIcon;
    ConfigItem fragment;

    public FragmentHeaderLayout(Context context, ConfigItem fragment) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds2.fragment_header, this);
        this.fragment = fragment;
        this.titleView = (TextView)findViewById(ViewIds.header_title);
        this.leftIcon = (ImageView)findViewById(ViewIds.header_setup);
        this.rightIcon = (ImageView)findViewById(ViewIds.header_configured);
        this.extraIcon = (ImageView)findViewById(ViewIds.header_extra);
        refresh();
    }

    /**
     * Redraw the header with the connection/configuration status
     * of the change configuration button on the left side
     */
    public final void refresh() {
        titleView.setText(fragment.getTitle());
        if (fragment.isAvailable()) {
        	
            setVisibility(View.VISIBLE);
            if (fragment.isConfigured()) {
                leftIcon.setVisibility(View.GONE);
                rightIcon.setVisibility(View.VISIBLE);
                extraIcon.setVisibility(View.GONE);
            } else {
                rightIcon.setVisibility(View.GONE);
                extraIcon.setVisibility(View.GONE);
                leftIcon.setVisibility(View.VISIBLE);
                // Each refresh in the unconfigured state installs a new listener in place of the
                // old one. After launchSetup returns, refresh runs again so the icons follow the
                // item's new state; getContext must be an Activity for the cast to succeed.
                leftIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.launchSetup((Activity)getContext());
                        refresh();
                    }
                });
            }

        } else {
            setVisibility(View.GONE);
        }

    }
}
