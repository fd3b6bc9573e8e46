/*
 * Runs a launcher shortcut. The intent extras become a ShortcutArgs, the app is started or frozen
 * according to Config.clickShortcutAction, and the activity then finishes with no transition. Mode
 * 0 starts at once. Modes 1 and 2 wait for ShortcutHelper.delayShortcut to call back and then
 * start or freeze, but a touch release before that cancels the delay and does the other action
 * instead. A shortcut with a package extra unfreezes and launches that app; otherwise an intent is
 * built from the stored action, target, data and params.
 */
package com.jalvalin.graybox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.ShortcutArgs;
import com.jalvalin.graybox.common.ShortcutHelper;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.toolkit.ApplicationTk;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.utils.GsonUtils;
import com.jalvalin.graybox.utils.ToastUtils;

import java.util.Map;

public class ShortcutActionActivity extends Activity {

	private ShortcutArgs mShortcutArgs;
	private static long mLastClickTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtils.setLayoutFullScreen(this, false, false);
		super.onCreate(savedInstanceState);
		// The manager instance is refreshed and bound to this activity before any action can call
		// freeze or unfreeze on it.
		SafeManager.updateInstance();
		SafeManager.getInstance().initBase(this);
		Intent intent = getIntent();
		if (intent != null) {
			String id = intent.getStringExtra("id");
			ShortcutArgs args = new ShortcutArgs();
			args.id = id;
			mShortcutArgs = args;
			String packageName = intent.getStringExtra("package");
			// A non-empty package extra marks a plain app shortcut, and the other target extras
			// are not read in that case.
			if (packageName != null && packageName.length() > 0) {
				args.packageName = packageName;
				args.isMain = true;
			} else {
				args.action = intent.getStringExtra("action");
				args.packageName = intent.getStringExtra("targetPackage");
				args.className = intent.getStringExtra("targetClass");
				args.uri = intent.getStringExtra("data");
				args.params = GsonUtils.gsonToMap(intent.getStringExtra("params"));
			}

			// A value other than 0, 1 or 2 runs no action and leaves the activity open.
			if (Config.clickShortcutAction == 0) {
				startApp();
			} else if (Config.clickShortcutAction == 1) {
				ShortcutHelper.delayShortcut(new ShortcutHelper.OnShortcutCallbacks() {
					@Override
					public void onFinish() {
						startApp();
					}
				});
			} else if (Config.clickShortcutAction == 2) {
				ShortcutHelper.delayShortcut(new ShortcutHelper.OnShortcutCallbacks() {
					@Override
					public void onFinish() {
						freezeApp();
					}
				});
			}
		} else {
			// With no intent there is nothing to run, so the activity closes at once without
			// animation.
			finish();
			overridePendingTransition(0, 0);
		}
	}

	private void freezeApp() {
		mLastClickTime = 0;
		if (mShortcutArgs != null) {
			SafeManager.getInstance().freeze(this, mShortcutArgs.packageName);
		}
		finish();
		overridePendingTransition(0, 0);
	}

	private void startApp() {
		mLastClickTime = 0;
		if (mShortcutArgs != null) {
			if (mShortcutArgs.isMain) {
				SafeManager.getInstance().unfreeze(this, mShortcutArgs.packageName);
				ApplicationTk.start(this, mShortcutArgs.packageName);
			} else {
				exec(mShortcutArgs);
			}
		}
		finish();
		overridePendingTransition(0, 0);
	}

	private void exec(ShortcutArgs args) {
		// The target package is unfrozen before its intent is started. If no package is given,
		// this step is skipped.
		if (TextTk.has(args.packageName)) {
			SafeManager.getInstance().unfreeze(this, args.packageName);
		}
		try {
			Intent intent = new Intent();
			intent.setAction(args.action);
			intent.setPackage(args.packageName);
			if (args.packageName != null && args.className != null) {
				intent.setClassName(args.packageName, args.className);
			}

			if (args.uri != null) {
				intent.setData(Uri.parse(args.uri));
			}

			// Only String and Boolean values become extras. Entries of any other type are dropped
			// without a message.
			Map<String, ?> params = args.params;
			if (params != null) {
				for (Map.Entry<String, ?> entry : params.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					if (value instanceof String) {
						intent.putExtra(key, (String) value);
					} else if (value instanceof Boolean) {
						intent.putExtra(key, ((Boolean) value).booleanValue());
					}
				}
			}

			// NEW_TASK makes the target start in its own task rather than in this short-lived one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Throwable t) {
			// Any failure is logged, and only a SecurityException is shown to the user. The caller
			// still finishes the activity afterwards.
			Dbg.error("exec", t);
			if (t instanceof SecurityException) {
				ToastUtils.show(getApplicationContext(), "没有权限");
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On finger release in mode 1 or 2, the pending delayed action is cancelled first so it
		// cannot also fire, and then the opposite action runs: release in mode 1 freezes, release
		// in mode 2 starts.
		if (mShortcutArgs != null && event.getAction() == MotionEvent.ACTION_UP) {
			ShortcutHelper.cancelStartShortcut();
			if (Config.clickShortcutAction == 1) {
				freezeApp();
			} else if (Config.clickShortcutAction == 2) {
				startApp();
			}
		}
		return super.onTouchEvent(event);
	}
}
