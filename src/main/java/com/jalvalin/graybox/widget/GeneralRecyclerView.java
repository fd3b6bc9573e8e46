package com.jalvalin.graybox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalvalin.graybox.R;

/**
 * A vertical list by default. Grid mode fits as many columns of the grid width as the view is
 * wide (at least one). With auto_height the list grows to fit every item instead of scrolling.
 */
public class GeneralRecyclerView extends BaseRecyclerView {

    // init runs inside the base constructor, so these fields take no initializers.
    private boolean mAutoHeight;
    private int mGridWidth;

    public GeneralRecyclerView(Context context) {
        super(context);
    }

    public GeneralRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeneralRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GeneralRecyclerView);
        mAutoHeight = a.getBoolean(R.styleable.GeneralRecyclerView_auto_height, false);
        a.recycle();
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setGridMode(boolean gridMode) {
        setLayoutManager(gridMode ? new GridLayoutManager(mContext, 1) : new LinearLayoutManager(mContext));
    }

    /**
     * @param gridWidth column width in px, used in grid mode
     */
    public void setGridWidth(int gridWidth) {
        mGridWidth = gridWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mGridWidth > 0 && getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) getLayoutManager())
                    .setSpanCount(Math.max(1, MeasureSpec.getSize(widthSpec) / mGridWidth));
        }
        if (mAutoHeight) {
            // Same bound as AutoHeightRecyclerView: fits the 30 bits beside the mode bits.
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
