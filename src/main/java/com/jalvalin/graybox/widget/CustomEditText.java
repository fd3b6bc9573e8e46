/*
 * SafeEditText subclass that adds no behavior of its own: each constructor and the init override
 * only forward to the parent.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CustomEditText extends SafeEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
    }

}
