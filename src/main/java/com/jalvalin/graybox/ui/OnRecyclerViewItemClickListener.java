/*
 * Callback for a tap on a RecyclerView row, with the parent, row view and position.
 */
package com.jalvalin.graybox.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnRecyclerViewItemClickListener {
    void onItemClick(RecyclerView parent, View view, int position);
}
