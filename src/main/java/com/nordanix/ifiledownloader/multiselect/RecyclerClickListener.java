/*
 * The callback pair that RecyclerTouchListener calls with the touched child view and its adapter
 * position.
 */
package com.nordanix.ifiledownloader.multiselect;

import android.view.View;

/**
 * Tap and long press on a grid cell, with the cell's adapter position.
 */
public interface RecyclerClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
