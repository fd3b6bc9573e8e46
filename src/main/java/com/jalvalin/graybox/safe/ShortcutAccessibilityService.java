/*
 * Performs one shortcut action each time the accessibility service connects, chosen by
 * Config.shortcutMode, then switches itself off. Mode 4 brings MainActivity forward, starting it
 * when none exists. The other modes first call SafeManager.initBase and act only if it reports
 * finished.
 */
package com.jalvalin.graybox.safe;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.ui.activity.BaseActivity;
import com.jalvalin.graybox.ui.activity.MainActivity;

public class ShortcutAccessibilityService extends AccessibilityService {
	private static final String TAG = ShortcutAccessibilityService.class.getSimpleName();

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		SafeManager.updateInstance();
		final SafeManager safeManager = SafeManager.getInstance();
		if(Config.shortcutMode == 4){
			BaseActivity mainActivity = (BaseActivity) ActivityUtils.getActivity(MainActivity.class);
			if(mainActivity == null){
				MainActivity.start(this);
			}else if(!mainActivity.isResume()){//已在前台时不再切换。
				ActivityUtils.moveToFront(this, mainActivity);
			}
		}else{
			safeManager.initBase(this);
			if (safeManager.isBaseInitFinish()) {
				// 1 freezes all, 2 unfreezes all, 3 toggles between them by isAllFreeze, 5 toggles
				// the global mute, 6 leaves control mode if it is on, 7 unfreezes all and then
				// leaves control mode; other values do nothing.
				switch (Config.shortcutMode) {
					case 1:
						safeManager.freezeAll(getApplicationContext());
						break;
					case 2:
						safeManager.unfreezeAll(getApplicationContext());
						break;
					case 3:
						if (safeManager.isAllFreeze()) {
							safeManager.unfreezeAll(getApplicationContext());
						} else {
							safeManager.freezeAll(getApplicationContext());
						}
						break;
					case 4:
						break;
					case 5:
						if(safeManager.isMasterVolumeMuted()){
							safeManager.setGlobalMute(this, false);
						}else{
							safeManager.setGlobalMute(this, true);
						}
						break;
					case 6:
						if(SafeManager.isControlMode()){
							safeManager.switchControlMode(ShortcutAccessibilityService.this, false, true);
						}
						break;
					case 7:
						safeManager.unfreezeAll(getApplicationContext());
						if(SafeManager.isControlMode()){
							safeManager.switchControlMode(ShortcutAccessibilityService.this, false, true);
						}
						break;
				}
			}
		}
		// Disabling the service after the action means each enable runs one action only.
		MainApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				release();
			}
		});
	}
	private void release(){
		disableSelf();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

	}

	@Override
	public void onInterrupt() {

	}

}
