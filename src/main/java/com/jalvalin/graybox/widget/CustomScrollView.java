/*
 * ScrollView that reports each size change to one optional listener after the superclass has
 * handled it, passing the new and old width and height; on the first sizing the old values are 0.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.jalvalin.graybox.ui.OnSizeChangeListener;

/** 尺寸变化时通知监听器
 *
 */
public class CustomScrollView extends ScrollView{

    private OnSizeChangeListener onSizeChangeListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(onSizeChangeListener != null){
            onSizeChangeListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    /**
     * Replaces any earlier listener; null stops the notifications.
     */
    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        this.onSizeChangeListener = onSizeChangeListener;
    }
}
