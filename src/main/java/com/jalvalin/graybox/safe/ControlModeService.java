package com.jalvalin.graybox.safe;

import android.content.Intent;
import android.os.IBinder;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.ScreenStateManager;

/**
 * Enters control mode when the screen goes off ("锁定屏幕时进入管控模式"). It runs while
 * GrayBoxManager.isNeedControlMode() holds; entering updates the service, which stops it once
 * nothing is left to enter.
 */
public class ControlModeService extends BaseService implements ScreenStateManager.OnScreenStateListener {
    private ScreenStateManager mScreenStateManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Dbg.print("管控服务启动");
        if (!mSafeManager.isBaseInitFinish()) {
            stopSelf();
            return;
        }
        SafeManager.updateInstance();
        mSafeManager = SafeManager.getInstance();
        mSafeManager.init(getApplicationContext());
        mScreenStateManager = new ScreenStateManager(this);
        mScreenStateManager.setOnScreenStateListener(this);
        mScreenStateManager.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Dbg.print("管控服务停止");
        if (mScreenStateManager != null) {
            mScreenStateManager.stop();
            mScreenStateManager = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onScreenStateChanged(boolean isOn) {
        if (!isOn) {
            // 锁屏进入管控模式
            mSafeManager.switchControlMode(this, true, true);
        }
    }

    @Override
    public void onPowerStateChanged(boolean isOn) {
    }

    @Override
    public void onSystemEvent(String value) {
    }

    @Override
    public void onScreenWakeup() {
    }

    @Override
    public void onUserUnlocked() {
    }
}
