/*
 * A base for lock-protected screens. On resume it opens the keyguard screen when the lock is
 * active: at once if fingerprint is not used, and after a 200 ms recheck otherwise. While locked
 * it swallows every touch and opens the keyguard again on each press, and setDisableTouch lets
 * subclasses block touches on their own.
 */
package com.jalvalin.graybox.ui.activity;

import android.view.MotionEvent;

public abstract class GrayBoxActivity extends BaseActivity {

    private boolean mDisableTouch = false;

    @Override
    protected void onResume() {
        super.onResume();
        // 必要时将程序转到密码界面
        if (!mKeyguardHelper.canStartKeyguard()) {
            return;
        }
        if (mKeyguardHelper.isKeyguardLocked()) {
            if (mKeyguardHelper.shouldFingerprint(this)) {
                delayCheck(); // 使用指纹时延迟200ms再判断
            } else { // 没有设置指纹的直接启动验证界面
                mKeyguardHelper.startKeyguard(me);
            }
        } else {
            delayCheck(); // 延迟200ms再次判断
        }
    }

    /**
     * The lock state is read again after the delay, so a lock cleared within 200 ms opens no
     * keyguard screen.
     */
    private void delayCheck() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mKeyguardHelper.isKeyguardLocked()) {
                    mKeyguardHelper.startKeyguard(me);
                }
            }
        }, 200);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) { // 需要密码时阻止触屏事件
        if (mKeyguardHelper.canStartKeyguard() && mKeyguardHelper.isKeyguardLocked()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mKeyguardHelper.startKeyguard(this);
            }
            // Returning false drops the whole gesture, so no view receives touches while the lock
            // is active.
            return false;
        }
        if (mDisableTouch) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setDisableTouch(boolean disableTouch) {
        mDisableTouch = disableTouch;
    }
}
