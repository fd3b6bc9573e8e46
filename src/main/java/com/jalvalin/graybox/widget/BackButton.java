/*
 * Back-arrow image that finishes its hosting Activity when tapped. Its measure step replaces the
 * superclass result: a dimension with an AT_MOST spec becomes 50dp, any other keeps the spec's
 * size, and 16dp padding is set on every pass.
 */
package com.jalvalin.graybox.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.ui.UIUtils;

public class BackButton extends ImageView implements View.OnClickListener{

    public BackButton(Context context) {
        super(context);
        init();
    }

    public BackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setImageResource(R.drawable.ic_back_dark);
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(calcSize(widthMeasureSpec), calcSize(heightMeasureSpec));

        // 设置16dp的padding
        UIUtils.setPaddingDip(this, 16.0F);
    }

    /**
     * For example, wrap_content inside a 400px parent arrives as AT_MOST and yields 50dp in
     * pixels, while an EXACTLY spec of 120px yields 120; an UNSPECIFIED spec yields whatever size
     * it carries.
     */
    private int calcSize(int measureSpec) {
        int size = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int spec = MeasureSpec.getSize(measureSpec);

        // 设置宽高不是精确值，定为50dp
        if (mode == MeasureSpec.AT_MOST) {
            size = UIUtils.dip2px(getContext(), 50.0F);
        } else {
            size = spec;
        }
        return size;
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        // A context that is not an Activity instance, such as a wrapper around one, leaves the tap
        // with no effect.
        if(context instanceof Activity){
            ((Activity)context).finish();
        }
    }
}
