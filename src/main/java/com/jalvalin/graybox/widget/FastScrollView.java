/*
 * A ScrollView with no added behaviour; its three constructors pass straight to ScrollView's, so
 * layouts can inflate it under this name.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FastScrollView extends ScrollView {

    public FastScrollView(Context context) {
        super(context);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
