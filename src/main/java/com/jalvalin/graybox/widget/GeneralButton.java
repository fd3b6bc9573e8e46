package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The name layouts and AuthorityActivity use for CustomButton.
 */
public class GeneralButton extends CustomButton {

    public GeneralButton(Context context) {
        super(context);
    }

    public GeneralButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
