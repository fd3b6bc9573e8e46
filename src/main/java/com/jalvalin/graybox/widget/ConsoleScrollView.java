/*
 * Scroll view that reports a single tap anywhere inside it, including on children, to one click
 * listener, passing itself, while scrolling works as usual. Every event is shown to a gesture
 * detector before normal dispatch.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ConsoleScrollView extends FastScrollView{

    private GestureDetector mGestureDetector;
    private View.OnClickListener onConsoleClickListener;

    public ConsoleScrollView(Context context) {
        super(context);
        init();
    }

    public ConsoleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConsoleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(onConsoleClickListener != null){
                    onConsoleClickListener.onClick(ConsoleScrollView.this);
                }
                return super.onSingleTapUp(e);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Because it is fed from dispatch rather than onTouchEvent, the detector sees each event
        // even when a child consumes it; its result is ignored, so it never blocks scrolling.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnConsoleClickListener(View.OnClickListener onConsoleClickListener){
        this.onConsoleClickListener = onConsoleClickListener;
    }
}
