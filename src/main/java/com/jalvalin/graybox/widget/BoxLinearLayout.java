/*
 * Panel whose height the user drags, settling on release into full-screen mode, a weighted partial
 * mode, or a cancel reported to the listener. When resizing is on, a down event pins the current
 * height in pixels, moves resize it by the finger's travel, and up or cancel picks the outcome
 * from drag direction, distance and the panel's top. Layout params are re-read on layout and
 * attach, and updateUI turns the chosen mode into params and notifies the listener.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.ui.UIUtils;

/** 可拖动变换大小
 *
 */
public class BoxLinearLayout extends LinearLayout {

    private int mDownY;
    /**
     * Pixel distances converted once at construction: mStep is 100dp, maxMoveStep is the 5dp slop
     * before a drag counts, and MIN_MOVE_STEP is the 50dp of travel that changes the outcome on
     * release.
     */
    private final int mStep = UIUtils.dip2px(100.0F);
    private boolean mDownFullScreen;
    private boolean mMoving;
    private int mParentHeight;
    private OnModeChangeListener onModeChangeListener;
    private int mOldHeight;
    private final int maxMoveStep = UIUtils.dip2px(5.0F);
    private LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) getLayoutParams();
    private boolean mModeChanged;
    private boolean mResize;
    private final int MIN_MOVE_STEP = UIUtils.dip2px(50.0F);
    private boolean mDragEnabled = true;
    private boolean isFullScreen;
    private boolean isTwoThirdsScreen;

    public BoxLinearLayout(Context context) {
        super(context);
        init();
    }

    public BoxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoxLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mParams = (LinearLayout.LayoutParams) getLayoutParams();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(!mDragEnabled){
            return super.dispatchTouchEvent(ev);
        }

        if(mResize){
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = (int) ev.getRawY();
                    mMoving = false;
                    mModeChanged = false;
                    mParentHeight = getParentHeight();
                    // Weight is dropped and the current height pinned so the following moves can
                    // change the height in pixels; the down then falls through to normal dispatch
                    // so children still see it.
                    mParams = (LayoutParams) getLayoutParams();
                    mParams.weight = 0;
                    mParams.height = getHeight();
                    mOldHeight = mParams.height;
                    mDownFullScreen = isFullScreen;
                    requestLayout();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveY = (int) ev.getRawY();
                    // While the panel's top sits below the parent's top, the listener hears
                    // partial mode on every move event.
                    if(getTop() > 0 && onModeChangeListener != null){
                        onModeChangeListener.onModeChanged(false);
                    }
                    // Dragging down gives a positive step and shrinks the panel. Example: old
                    // height 1200, parent 1600; a 300px drag down gives 900, and a 500px drag up
                    // gives 1700, clamped to 1600.
                    int step = moveY - mDownY;
                    if(Math.abs(step) > maxMoveStep) {
                        mMoving = true;
                        if (mOldHeight - step > mParentHeight) {
                            mParams.height = mParentHeight;
                        } else if (mOldHeight - step < 0) {
                            mParams.height = 0;
                        } else {
                            mParams.height = mOldHeight - step;
                        }
                        requestLayout();

                        if(step > mStep){
                            mModeChanged = true;
                        }
                    }
                    return super.dispatchTouchEvent(ev);
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if(mMoving){
                        int upY = (int) ev.getRawY();
                        int top = getTop();
                        // Threshold for a panel that started full screen: with a 1500px parent, a
                        // top past 500 (two-thirds setting) or past 750 otherwise cancels the
                        // view.
                        int maxTop = GrayBoxManager.isTwoThirdsScreen() ? mParentHeight / 3 : mParentHeight / 2;
                        if(mDownFullScreen){
                            if(top > maxTop){
                                if(onModeChangeListener != null){
                                    onModeChangeListener.onViewCancel();
                                }
                            }else{
                                // 小于最小滑动距离，则恢复原有状态
                                if(upY - mDownY > MIN_MOVE_STEP){
                                    setFullScreen(false);
                                }else{
                                    setFullScreen(true);
                                }
                            }
                        }else{
                            // Started in partial mode: more than 50dp down cancels, more than 50dp
                            // up goes full screen, and anything between returns to partial mode.
                            if(upY - mDownY > MIN_MOVE_STEP){
                                if(onModeChangeListener != null){
                                    onModeChangeListener.onViewCancel();
                                }
                            }else if(upY - mDownY < -MIN_MOVE_STEP){
                                setFullScreen(true);
                            }else{
                                setFullScreen(false);
                            }
                        }

                        mMoving = false;
                        // The finished drag is consumed here, so children never receive this up or
                        // cancel event.
                        return true;
                    }

                    return super.dispatchTouchEvent(ev);
                default:
                    break;
            }
        }else {
            // With resizing off, children still get every event, but the panel reports each one
            // handled, so the parent never handles these touches itself.
            super.dispatchTouchEvent(ev);
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mParams = (LayoutParams) getLayoutParams();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mParams = (LayoutParams) getLayoutParams();
        updateUI();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag has started, children lose the gesture and get a cancel. mMoving is reset
        // when the drag is released and on the next down.
        if(mMoving){
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Casts the parent to View and reads its current height, so the result is meaningful only once
     * the panel is attached and laid out.
     */
    private int getParentHeight() {
        View parent = (View) getParent();
        return parent.getHeight();
    }

    public void setFullScreen(boolean isFullScreen){
        this.isFullScreen = isFullScreen;
        updateUI();
    }

    /**
     * Does nothing until layout params exist, which happens after attach. Partial mode uses weight
     * 4 with the two-thirds setting and 3 otherwise, its share depending on sibling weights; the
     * listener is told the mode each time.
     */
    private void updateUI() {
        if(mParams != null) {
            if (isFullScreen) {
                mParams.weight = 0;
                mParams.height = LayoutParams.MATCH_PARENT;
            } else {
                mParams.weight = isTwoThirdsScreen ? 4 : 3;
                mParams.height = 0;
            }
            requestLayout();
            if(onModeChangeListener != null){
                onModeChangeListener.onModeChanged(isFullScreen);
            }
        }
    }

    public boolean isFullScreen(){
        return isFullScreen;
    }

    /**
     * Only stored; it takes effect at the next updateUI, and the release threshold reads
     * GrayBoxManager instead of this field.
     */
    public void setTwoThirdsScreen(boolean isTwoThirdsScreen) {
        this.isTwoThirdsScreen = isTwoThirdsScreen;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.mDragEnabled = dragEnabled;
    }

    public void setOnModeChangeListener(OnModeChangeListener onModeChangeListener) {
        this.onModeChangeListener = onModeChangeListener;
    }

    public interface OnModeChangeListener{
        void onModeChanged(boolean isFullScreen);

        void onViewCancel();
    }

    public void setResize(boolean resize) {
        this.mResize = resize;
    }
}
