/*
 * Runs in the background and calls mSafeManager.autoFreeze either after the screen has been off
 * for a set delay or when Home is pressed once or twice quickly, depending on GrayBoxManager and
 * Config settings. onCreate sets up SafeManager and a ScreenStateManager whose screen and
 * system-event listening follow those settings, and a CODE_UPDATE start command restarts that
 * manager with the current settings. Screen-off schedules a TimerTask that posts message 0 to a
 * main-looper Handler, so the freeze itself runs on the main thread, and screen-on cancels it.
 * When autoFreeze returns true, release tears down the listeners and the timer and stops the
 * service.
 */
package com.jalvalin.graybox.safe;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.LogMgr;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.ScreenStateManager;

import java.util.Timer;
import java.util.TimerTask;

public class GrayBoxService extends BaseService implements ScreenStateManager.OnScreenStateListener {
	/**
	 * Created lazily by getTimer; release cancels it and sets it back to null.
	 */
	private Timer mTimer;
	private TimerTask mLockFreezeTask;
	/**
	 * elapsedRealtime of the previous Home press, starting at 0; onSystemEvent updates it on every
	 * Home press, whatever the press mode.
	 */
	private long mLastClickHomeTime;
	private ScreenStateManager mScreenStateManager;
	private static final String TAG = "GrayBoxService";


	/**
	 * TimerTask runs on the Timer thread, so expiry is routed through the main looper; lock-freeze
	 * is checked again here because the setting may have changed during the wait.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {                                        //锁屏隔离定时到期
			if (msg.what == 0) {
				cancelLockFreezeTask();
				if (GrayBoxManager.isLockFreezeEnabled()) {
					execFreeze();

				}
			}
			return false;
		}
	});


	/**
	 * Value of the "code" extra that makes onStartCommand re-apply the listener settings.
	 */
	public static final int CODE_UPDATE = 1000;


	@Override
	public void onCreate() {
		super.onCreate();
		Dbg.print("主服务启动");
		LogMgr.i(TAG, "onCreate");
		// When base init is not finished, the service releases whatever it holds and stops instead
		// of listening.
		if (!mSafeManager.isBaseInitFinish()) {
			release();                        //释放
			return;
		}
		SafeManager.updateInstance();             //更新实例
		mSafeManager = SafeManager.getInstance();
		mSafeManager.init(getApplicationContext());
           // The service is its own listener, so screen and system events come back to the
           // callbacks below.
           mScreenStateManager = new ScreenStateManager(this);
		mScreenStateManager.setOnScreenStateListener(this);

		if (GrayBoxManager.isLockFreezeEnabled()) {          // 锁屏隔离
			//监听屏幕状态
			mScreenStateManager.setAllowScreenListener(true);                     //设置允许
		}
		if (GrayBoxManager.isHomeFreezeEnabled()) {                // 按Home键隔离
			//监听系统事件
			mScreenStateManager.setAllowSystemListener(true);

		}

		// Started only after both allow flags are set, so it begins with the chosen listeners.
		mScreenStateManager.start();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;


	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogMgr.i(TAG, "onStartCommand");
		if (intent != null) {
			int code = intent.getIntExtra("code", 0);
			if (code == CODE_UPDATE) {
				// Null when onCreate returned early or release already ran.
				if (mScreenStateManager == null) {
					mScreenStateManager = new ScreenStateManager(this);
					mScreenStateManager.setOnScreenStateListener(this);
				}
				// Stopped before the flags change and started again after, and both flags are set
				// explicitly so a feature turned off is also switched off here.
				mScreenStateManager.stop();
				if (GrayBoxManager.isLockFreezeEnabled()) {
					mScreenStateManager.setAllowScreenListener(true);
				} else {
					mScreenStateManager.setAllowScreenListener(false);
				}
				if (GrayBoxManager.isHomeFreezeEnabled()) {
					mScreenStateManager.setAllowSystemListener(true);
				} else {
					mScreenStateManager.setAllowSystemListener(false);
				}
				mScreenStateManager.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Dbg.print("主服务停止");
		LogMgr.i(TAG, "onDestroy");
		release();
	}

	/**
	 * Stops listening first so no new task can be scheduled, then cancels any pending task and the
	 * timer, then stops the service.
	 */
	private void release() {                     //  释放监听  取消定时器  停止服务
		if (mScreenStateManager != null) {
			mScreenStateManager.stop();
			mScreenStateManager = null;
		}
		cancelLockFreezeTask();             //取消定时器
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		stopSelf();
	}

	private Timer getTimer() {                 //返回定时器
		if (mTimer == null) {
			mTimer = new Timer();
		}
		return mTimer;
	}


	@Override
	public void onScreenStateChanged(boolean isOn) {      //当屏幕状态改变的时候
		if (isOn) {               //打开
			cancelLockFreezeTask();  //取消定时器
		} else {
			Dbg.print("状态：", GrayBoxManager.isLockFreezeEnabled(), hasChargingRule());
			// No delayed freeze is scheduled while hasChargingRule is true.
			if (GrayBoxManager.isLockFreezeEnabled() && !hasChargingRule()) {
				startLockFreezeTask();   //开始定时器
			}
		}
	}

	@Override
	public void onPowerStateChanged(boolean isOn) {

	}

	/**
	 * True only when the ignore-charging option is on and the device is charging.
	 */
	private boolean hasChargingRule() {
		return mGrayBoxManager.isIgnoreCharging() && GrayBoxManager.getInstance().isCharging(this);
	}

	private void startLockFreezeTask() {
		// Cancelled first so at most one delayed freeze is pending.
		cancelLockFreezeTask();
		Dbg.print("开始自动隔离", mGrayBoxManager.getFreezeTimeout() + "秒");
		if (mGrayBoxManager.getFreezeTimeout() == 0) {
			execFreeze();// 超时为0时立即隔离
		} else {
			mLockFreezeTask = new TimerTask() {

				@Override
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			};
			// Timeout is in seconds: 30 gives 30000 ms before message 0 is posted.
			getTimer().schedule(mLockFreezeTask, 1000L * mGrayBoxManager.getFreezeTimeout());
		}
	}

	private void cancelLockFreezeTask() {       //取消定时器
		Dbg.print("取消自动隔离");
		if (mLockFreezeTask != null) {
			mLockFreezeTask.cancel();
			mLockFreezeTask = null;
		}
	}

	@Override
	public void onSystemEvent(String systemEvent) {
		if ("homekey".equalsIgnoreCase(systemEvent)) {      //按下Home键
			long timestamp = SystemClock.elapsedRealtime();    //开机以来的毫秒数
			if (Config.freezeOnPressHome == 1) {               //单击Home隔离
				execFreeze();
			} else if (Config.freezeOnPressHome == 2) {          //双击Home隔离
				// Double press within 500 ms: presses at 10000 and 10400 ms give 400 and freeze;
				// 10000 and 10600 give 600 and do not.
				if (timestamp - mLastClickHomeTime < 500) {
					execFreeze();
				}
			}
			mLastClickHomeTime = timestamp;
		}
	}

	private void execFreeze() {
		// The service releases itself only when autoFreeze returns true; otherwise it keeps
		// listening.
		if (mSafeManager.autoFreeze(this)) {
			release();
		}
	}

	@Override
	public void onScreenWakeup() {

	}

	@Override
	public void onUserUnlocked() {

	}
}
