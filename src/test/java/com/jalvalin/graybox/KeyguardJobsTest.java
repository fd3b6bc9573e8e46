/*
 * Robolectric tests of the keyguard, each starting from a device-owner app that already has a
 * saved device id. A password is stored through KeyguardHelper, and Fresh.app() then drops the
 * singletons to act as a new process, which should start locked. The tests then drive the screens
 * through activity lifecycles, the keypad's tagged keys, dialogs and shadow system services. They
 * check the licence dialog, keypad unlock, a cancelled fingerprint prompt, the forgotten-password
 * scan and the SHA-256 storage of the password.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.safe.DAReceiver;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.KeyguardActivity;
import com.jalvalin.graybox.ui.activity.LicenseActivity;
import com.jalvalin.graybox.ui.activity.PasswordActivity;
import com.jalvalin.graybox.ui.activity.ScanActivity;
import com.jalvalin.graybox.utils.HashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyguardJobsTest {
    private MainApp app;

    @Before
    public void setUp() {
        // Fresh.app() runs first so static singletons and cached prefs from an earlier test in the
        // sandbox don't leak into this one.
        app = Fresh.app();
        Fresh.deviceOwnerWithId(app);
    }

    /** A new process with a stored password starts locked. */
    private void restartWithPassword(String password) {
        // Base init comes before updatePassword, as in the storage test below; the password is
        // then written under the current process's singletons.
        SafeManager.getInstance().initBase(app);
        KeyguardHelper.getInstance().updatePassword(password);
        // Dropping the singletons here makes the next KeyguardHelper read the stored password
        // afresh, as a new process would, and that is what leaves it locked.
        app = Fresh.app();
        SafeManager.updateInstance();
        SafeManager.getInstance().initBase(app);
    }

    private static void press(Activity activity, String... tags) {
        // Keys are found by tag inside the keyboard bar, so a tag names a key, not a digit typed:
        // "10" opens the forgot-password dialog, and "12" is used in the unlock test.
        View keyboard = activity.findViewById(R.id.mKeyboardBar);
        for (String tag : tags) keyboard.findViewWithTag(tag).performClick();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message text into "null" rather than throwing.
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void passwordScreenShowsTheLicenceDialogAndClosesWhenItIsDismissed() {
        Activity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(message(dialog).contains("升级为高级版可使用全部功能"));
        long now = SystemClock.uptimeMillis();
        // While the dialog shows, the activity leaves a touch unconsumed, so taps do nothing
        // behind it.
        assertFalse(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The extra 300 ms lets a delayed finish run; without it isFinishing would still be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockedAppOpensTheKeyguardAndTheKeypadUnlocksWithTheRightPassword() {
        restartWithPassword("1357");
        assertTrue(KeyguardHelper.getInstance().isKeyguardLocked());

        Robolectric.buildActivity(LicenseActivity.class).setup();
        // With the lock set, opening LicenseActivity should send the user straight to
        // KeyguardActivity instead.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(KeyguardActivity.class.getName(), next.getComponent().getClassName());

        Activity keyguard = Robolectric.buildActivity(KeyguardActivity.class, next).setup().get();
        press(keyguard, "1", "2");
        assertFalse(keyguard.isFinishing());
        // Typing 1, 2, the key tagged 12, then 3, 5, 7 matches 1357 only if that key removes the
        // last digit. So this checks deletion as well as the unlock.
        press(keyguard, "12", "3", "5", "7");
        assertTrue(keyguard.isFinishing());
        assertFalse(KeyguardHelper.getInstance().isKeyguardLocked());
    }

    @Test
    public void backOnTheFingerprintPromptCancelsItAndKeepsFingerprintForTheNextTry() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        restartWithPassword("1357");
        Config.enableFingerprint = true;
        Robolectric.buildActivity(LicenseActivity.class).setup();
        // 300 ms lets the prompt be posted before the cancel error is delivered to its session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A user cancel must not turn fingerprint off for the next attempt, and it must not
        // unlock.
        assertTrue(KeyguardHelper.getInstance().shouldFingerprint(app));
        assertTrue(KeyguardHelper.getInstance().isKeyguardLocked());
    }

    @Test
    public void forgotPasswordScansASecurityCodeAndRefusesOneThatDoesNotDecrypt() {
        restartWithPassword("2468");
        Activity keyguard = Robolectric.buildActivity(KeyguardActivity.class).setup().get();
        press(keyguard, "10");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The forgot-password dialog shows the formatted device id the user needs in order to get
        // a security code.
        assertTrue(message(dialog).contains(SafeManager.getInstance().getFormatDeviceId()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(keyguard).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // A scan result that doesn't decrypt should show the invalid-code toast and leave the old
        // password, the lock and the screen as they were.
        shadowOf(keyguard).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bm90IGEgY29kZQ=="));

        assertEquals("安全码无效", ShadowToast.getTextOfLatestToast());
        assertTrue(KeyguardHelper.getInstance().checkPassword("2468"));
        assertTrue(KeyguardHelper.getInstance().isKeyguardLocked());
        assertFalse(keyguard.isFinishing());
    }

    @Test
    public void passwordIsStoredAsItsSha256AndOnlyTheRightOneChecks() {
        SafeManager.getInstance().initBase(app);
        KeyguardHelper keyguard = KeyguardHelper.getInstance();
        keyguard.updatePassword("1357");
        String stored = app.getSharedPreferences("keyguard_settings", Context.MODE_PRIVATE).getString("password", null);
        // The password lives in the "keyguard_settings" prefs as its SHA-256 in hex: 32 bytes give
        // 64 characters.
        assertEquals(HashUtils.calcStringHash("1357", "SHA-256"), stored);
        assertEquals(64, stored.length());
        assertTrue(keyguard.checkPassword("1357"));
        assertFalse(keyguard.checkPassword("1358"));
        assertFalse(keyguard.checkPassword(""));

        // An empty password removes the stored key instead of hashing "", and even then an empty
        // entry never checks.
        keyguard.updatePassword("");
        assertNull(app.getSharedPreferences("keyguard_settings", Context.MODE_PRIVATE).getString("password", null));
        assertFalse(keyguard.hasPassword());
        assertFalse(keyguard.checkPassword(""));
    }
}
