/*
 * A TabLayout with no added behaviour; the two constructors serve creation from code and from
 * layout inflation.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

public class MyTabLayout extends TabLayout {

    public MyTabLayout(Context context) {
        super(context);
    }

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
