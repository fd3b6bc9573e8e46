/*
 * LinearLayout that can take touch gestures away from its children and let a listener decide how
 * key events are reported. Keys still reach children whenever a listener is set.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout{

    private boolean mHookChild;
    private DispatchKeyEventListener dispatchKeyEventListener;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While set, every gesture is intercepted: children get a cancel for any gesture in
        // progress, and the layout's own onTouchEvent handles the rest.
        if (mHookChild) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(dispatchKeyEventListener != null){
            boolean hook = dispatchKeyEventListener.dispatchKeyEvent(this, event);
            super.dispatchKeyEvent(event);
            // 事件仍交给子控件分发，返回值取监听器的结果
            return hook;
        }else{
            return super.dispatchKeyEvent(event);
        }

    }

    public void setHookChild(boolean hookChild) {
        this.mHookChild = hookChild;
    }

    /**
     * One listener at a time; passing null restores plain key dispatch.
     */
    public void setDispatchKeyEventListener(DispatchKeyEventListener listener){
        this.dispatchKeyEventListener = listener;
    }

}
