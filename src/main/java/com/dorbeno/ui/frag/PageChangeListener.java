/*
 * Callback that receives the index of the page just selected.
 */
package com.dorbeno.ui.frag;

public interface PageChangeListener {
    void onPositionSelected( int position );
}
