/*
 * Shows a lock screen with a twelve-key number pad that unlocks once the typed digits match the
 * stored password. Each digit key appends its label to mPasswordBuilder, and the whole buffer is
 * checked through mKeyguardHelper after every press. A match clears the locked and
 * fingerprint-failure flags and finishes the activity. A fingerprint button appears when the
 * helper reports fingerprint support. The forgot-password key opens a GrayBoxManager dialog whose
 * scan callback gets the camera permission, launches ScanActivity and passes any scanned text to
 * GrayBoxManager.parseSecurityCode; the buffer is cleared on every pause.
 */
package com.jalvalin.graybox.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.ui.OnScanListener;
import com.jalvalin.graybox.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class KeyguardActivity extends SplashActivity
		implements PermissionUtils.OnRequestPermissionsResultCallbacks {
	/**
	 * Digit presses are ignored once the buffer holds this many characters, so a 16th digit does
	 * nothing.
	 */
	private static final int MAX_PASSWORD_LENGTH = 15;
	/**
	 * Request code matched in onPermissionsGranted to resume the scan after the camera prompt.
	 */
	private static final int REQUEST_CAMERA = 1;

	private final List<TextView> mKeyboardNumberList = new ArrayList<TextView>();
	private TextView mPasswordView;
	/**
	 * Characters typed so far, shared by viewClick, onPause and the password check.
	 */
	private StringBuilder mPasswordBuilder = new StringBuilder();

	@Override
	protected boolean onCreated(Bundle savedInstance) {
		UIUtils.setImmersiveStatusBar(this, false);

		setContentView(R.layout.activity_keyguard);
		return false;
	}

	@Override
	protected void initView() {
		mPasswordView = $(R.id.mPasswordView);

		Button btnFingerprint = $(R.id.mFingerprintView);
		if (mKeyguardHelper.hasFingerprint(this)) {
			btnFingerprint.setVisibility(View.VISIBLE);
			btnFingerprint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resets the failure flag and closes this screen; unlike a password match, it
					// does not call setKeyguardLocked(false).
					mKeyguardHelper.setFingerprintFailure(false);
					finish();
				}
			});
		}

		// keys are tagged "1".."12": 1-9 and 11 are digits, 10 is "forgot password", 12 is backspace
		ViewGroup keyboardBar = $(R.id.mKeyboardBar);
		// Every tag from 1 to 12 must exist in the bar: a missing one makes findViewWithTag return
		// null and setOnClickListener throw.
		for (int i = 0; i < 12; i++) {
			int number = i + 1;
			TextView tv = keyboardBar.findViewWithTag(String.valueOf(number));
			mKeyboardNumberList.add(tv);
			tv.setOnClickListener(this);
		}
	}

	@Override
	protected void initData(Context context) {

	}

	@Override
	public void viewClick(View v) {
		// The tags are the strings set in the layout, so parsing gives 1 to 12 for the keys
		// registered in initView.
		int number = Integer.parseInt((String) v.getTag());
		int length = mPasswordBuilder.length();
		// && binds tighter than ||, so this reads as digits 1-9 or key 11.
		if (number >= 1 && number <= 9 || number == 11) {
			if (length >= MAX_PASSWORD_LENGTH)
				return;
			// Appends the key's visible text, not its tag, so key 11 adds whatever its label
			// shows.
			mPasswordBuilder.append(((TextView) v).getText());
			mPasswordView.setText(mPasswordBuilder);

			String password = mPasswordBuilder.toString();
			// There is no enter key: the check runs after each digit, so a stored password of 1234
			// unlocks as soon as the fourth key is pressed.
			if (mKeyguardHelper.checkPassword(password)) {
				mKeyguardHelper.setKeyguardLocked(false);
				mKeyguardHelper.setFingerprintFailure(false);
				finish();
			}
		} else if (number == 12) {
			if (mPasswordBuilder.length() > 0) {
				// Backspace on an empty buffer does nothing.
				mPasswordBuilder.deleteCharAt(mPasswordBuilder.length() - 1);
				mPasswordView.setText(mPasswordBuilder);
			}
		} else if (number == 10) {
			forgetPassword();
		}
	}

	private void forgetPassword() {
		GrayBoxManager.getInstance().showForgetPassword(me, new OnScanListener() {
			@Override
			public void onScan() {
				scanAndClearPassword();
			}

			@Override
			public void onSuccess() {
				finish();
			}
		});
	}

	private void scanAndClearPassword() {
		// Tries to grant the camera permission through mSafeManager first, then checks again, so
		// the system prompt is shown only if that did not work.
		if (!PermissionUtils.canCamera(this))
			mSafeManager.setAllowSelfPermission(Manifest.permission.CAMERA);
		if (PermissionUtils.canCamera(this)) {
			scanActiveDevice();
		} else {
			PermissionUtils.requestCamera(this, REQUEST_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private void scanActiveDevice() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setBeepEnabled(false);
		integrator.setCaptureActivity(ScanActivity.class);
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for request codes that are not the scanner's, so other
		// results fall through.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			String code = result.getContents();
			if (code != null && !code.isEmpty()) {
				GrayBoxManager.parseSecurityCode(code);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back moves the task to the background instead of finishing, so the lock screen stays in
		// place.
		moveTaskToBack(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears partial input so it is not shown when the screen returns.
		mPasswordBuilder.setLength(0);
		mPasswordView.setText(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mKeyguardHelper.setFingerprintFailure(false);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms, boolean allGranted) {
		if (requestCode == REQUEST_CAMERA) {
			// If the camera grant was only partial, the app settings page opens instead of the
			// scanner.
			if (allGranted) {
				scanActiveDevice();
			} else {
				PermissionUtils.goAppSettings(this);
			}
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms, boolean allGranted) {
		PermissionUtils.goAppSettings(this);
	}
}
