/*
 * Lays out as tall as its content instead of scrolling inside a bounded height: each measure pass
 * swaps the parent's height spec for a huge AT_MOST bound. Nested scrolling is switched off at
 * construction, and a flag can make the view turn away every touch event.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自动使RecyclerView高度适应内容
 */
public class AutoHeightRecyclerView extends GeneralRecyclerView{

    private boolean hookParentEvent;

    public AutoHeightRecyclerView(Context context) {
        super(context);
        init();
    }

    public AutoHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // 设置成 < 上限一半的值
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // MeasureSpec keeps the mode in the top two bits, so the size must fit below them;
        // Integer.MAX_VALUE >> 2 is 536870911, well inside that range.
        super.onMeasure(widthSpec, expandSpec);
    }

    private void init() {
        setNestedScrollingEnabled(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(hookParentEvent){
            return false;
        }else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void setHookParentEvent(boolean hookParentEvent) {
        this.hookParentEvent = hookParentEvent;
    }
}
