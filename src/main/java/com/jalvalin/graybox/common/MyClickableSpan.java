/*
 * Abstract clickable span that paints its text in one fixed color, underlined only when built with
 * true; subclasses supply onClick.
 */
package com.jalvalin.graybox.common;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 文本区域点击处理
 */
@SuppressWarnings("unused")
public abstract class MyClickableSpan extends ClickableSpan {
    private boolean underline;

    /**
     * Leaves underline false.
     */
    public MyClickableSpan() {
    }

    public MyClickableSpan(boolean underline) {
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#3C50B5"));
        ds.setUnderlineText(underline);
    }
}
