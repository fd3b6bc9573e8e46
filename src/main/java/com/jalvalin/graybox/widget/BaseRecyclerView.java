/*
 * Abstract RecyclerView base that keeps the construction context and passes each constructor's
 * attributes to a subclass init hook, with null for the code-only constructor. It also manages at
 * most one vertical divider decoration, added or removed through setVerticalDivider and reported
 * by isVerticalDividerVisible, and can drop item animations.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;

public abstract  class BaseRecyclerView extends RecyclerView {

    protected Context mContext;
    private DividerItemDecoration mVerticalDecoration;

    public BaseRecyclerView(Context context) {
        super(context);
        mContext = context;
        init(context, null);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context, attrs);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(context, attrs);
    }

    /**
     * Runs from this class's constructors, after RecyclerView is built but before a subclass's
     * field initializers and constructor body, so fields a subclass initializes in their
     * declarations still hold default values here.
     */
    protected abstract void init(Context context, AttributeSet attrs);

    /**
     * Showing is a no-op while a divider already exists, so calling either overload with true
     * cannot swap the drawable; hide first, then show with the new one. Hiding when nothing is
     * shown does nothing.
     */
    public void setVerticalDivider(boolean visible){
        if(visible){
            if(mVerticalDecoration == null){
                mVerticalDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
                mVerticalDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.list_divider_indent));
                addItemDecoration(mVerticalDecoration);
            }
        }else{
            if(mVerticalDecoration != null){
                removeItemDecoration(mVerticalDecoration);
                mVerticalDecoration = null;
            }
        }
    }

    public void setVerticalDivider(boolean visible,int resId){
        if(visible){
            if(mVerticalDecoration == null){
                mVerticalDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
                mVerticalDecoration.setDrawable(ContextCompat.getDrawable(mContext, resId));
                addItemDecoration(mVerticalDecoration);
            }
        }else{
            if(mVerticalDecoration != null){
                removeItemDecoration(mVerticalDecoration);
                mVerticalDecoration = null;
            }
        }
    }

    /**
     * Zeroes the durations first, then detaches the animator, so later changes to items appear
     * without animation. Once detached, a further call does nothing.
     */
    public void closeItemAnimator(){
        if(getItemAnimator() == null){
            return;
        }
        getItemAnimator().setAddDuration(0);
        getItemAnimator().setChangeDuration(0);
        getItemAnimator().setRemoveDuration(0);
        setItemAnimator(null);
    }

    public boolean isVerticalDividerVisible(){
        return mVerticalDecoration != null;
    }

}
