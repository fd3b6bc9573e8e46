/*
 * Blocks swipe paging by declining every touch while mNoScroll is set, both when intercepting and
 * in its own handling, so child views still get the touches.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe paging can be switched off. setCurrentItem and the tabs still change pages.
 */
public class CustomViewPager extends ViewPager {

    private boolean mNoScroll;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.mNoScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no-scroll on, the short-circuit skips super, so the pager never starts a drag.
        return !mNoScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mNoScroll && super.onTouchEvent(ev);
    }
}
