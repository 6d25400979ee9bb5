/*
 * Abstract PagerAdapter that keeps one Fragment per page position. When a page is destroyed it
 * keeps that page's Fragment.SavedState, so recreating the same position restores it. Subclasses
 * supply new pages through createFragment. The fragments and savedStates lists are indexed by
 * position and padded with nulls. instantiateItem and destroyItem only queue adds and removes on
 * one lazily opened FragmentTransaction, which finishUpdate commits and runs. saveState and
 * restoreState carry both lists through a Bundle.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class StatePagerFragmentAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    private ArrayList savedStates = new ArrayList();
    private ArrayList fragments = new ArrayList();
    private Fragment currentPrimary = null;

    public StatePagerFragmentAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment createFragment(int i);

    public void startUpdate(ViewGroup container) {
    }

    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment;

        // A live fragment already held for this position is returned unchanged, and the
        // transaction is left alone.
        if (fragments.size() > position) {
            fragment = (Fragment) fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }

        // One transaction collects every add and remove of an update pass until finishUpdate
        // commits it.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        fragment = createFragment(position);
        // Saved state has to be set before the fragment is added, so it is applied here, ahead of
        // the transaction.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = (Fragment.SavedState) savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }

        // Pads the list so set(position) stays in range. For example, with size 1 and position 3,
        // nulls are added at indexes 1, 2 and 3.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start with menu and user-visible hint off. setPrimaryItem turns both on for
        // the current page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        transaction.add((container).getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Pads savedStates the same way so its indexes line up with page positions.
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // State is captured before the remove is queued. Clearing the fragments slot makes the
        // next instantiateItem for this position build a fresh fragment. The position must already
        // be in fragments, which holds for any page this adapter instantiated.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
        fragments.set(position, null);

        transaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Flags change only when the primary page changes. A null object just turns off the old
        // primary.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss lets the commit go through even after the host has saved its
            // state. Resetting transaction lets the next pass open a new one, and
            // executePendingTransactions applies the queued changes immediately.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // The bundle is created only when there is something to store. With no saved states and no
        // added fragments the result is null.
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = (Fragment)fragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // The key is "f" plus the position, for example "f2" for page 2, and restoreState
                // parses the number back out.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable fss[] = bundle.getParcelableArray("states");
            // Both lists are rebuilt from scratch, so pages not present in the bundle lose their
            // state.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }

            Iterator keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Reverses the "f"+position naming. The "states" key does not start with f, so it
                // is skipped.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored fragments start with their menu hidden, like new pages, until
                        // setPrimaryItem picks one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        Log.w("FragmentStatePagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
