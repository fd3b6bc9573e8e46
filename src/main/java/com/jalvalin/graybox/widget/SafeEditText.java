/*
 * An EditText whose constructors each call the init hook after super returns. The hook sees a
 * fully built EditText, but a subclass's field initializers have not yet run at that point.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Every constructor calls init, which subclasses override to add their setup.
 */
public class SafeEditText extends EditText {

    public SafeEditText(Context context) {
        super(context);
        init();
    }

    public SafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SafeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
    }
}
