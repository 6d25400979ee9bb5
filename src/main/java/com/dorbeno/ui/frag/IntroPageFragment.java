/*
 * One page of an intro sequence, showing a background, title and subtitle given as resource ids.
 * createInstance sets them as fields. onSaveInstanceState writes them out, so a fragment recreated
 * through the empty constructor, which leaves them at 0, restores them in onCreateView.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;

public class IntroPageFragment extends LoggingFragment
{

    /**
     * The framework recreates fragments through a public no-argument constructor; the fields stay
     * 0 until the saved bundle restores them.
     */
    public IntroPageFragment()
    {
    }

    /**
     * Each id must name a real resource, since getText throws Resources.NotFoundException for an
     * id that does not resolve.
     */
    public static IntroPageFragment createInstance(int backgroundRes, int titleRes, int subtitleRes)
    {
        IntroPageFragment page = new IntroPageFragment();
        page.backgroundRes = backgroundRes;
        page.titleRes = titleRes;
        page.subtitleRes = subtitleRes;
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(LayoutIds2.D, null);
        titleView = (TextView)rootView.findViewById(ViewIds.aV);
        subtitleView = (TextView)rootView.findViewById(ViewIds.aU);
        // Saved state overrides the fields. "content" holds the title resource, and the title,
        // subtitle and background are all read back before any text is looked up.
        if(savedInstanceState != null && savedInstanceState.containsKey("content"))
        {
            titleRes = savedInstanceState.getInt("content");
            subtitleRes = savedInstanceState.getInt("subtitle");
            backgroundRes = savedInstanceState.getInt("background");
        }
        // setBackgroundResource with 0 removes the background rather than failing.
        rootView.setBackgroundResource(backgroundRes);
        titleView.setText(getText(titleRes));
        subtitleView.setText(getText(subtitleRes));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("content", titleRes);
        // The three keys written here must match those read back in onCreateView.
        outState.putInt("subtitle", subtitleRes);
        outState.putInt("background", backgroundRes);
    }

    private TextView titleView;
    private TextView subtitleView;
    private View rootView;
    private int titleRes;
    private int subtitleRes;
    private int backgroundRes;
}
