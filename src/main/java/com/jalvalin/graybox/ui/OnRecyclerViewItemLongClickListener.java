/*
 * Callback for a long press on a RecyclerView row, with the parent, row view and position.
 */
package com.jalvalin.graybox.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnRecyclerViewItemLongClickListener {
    void onItemLongClick(RecyclerView parent, View view, int position);
}
