/*
 * Keeps the app's lock password as a SHA-256 hash in private preferences and tracks whether the
 * keyguard is locked, in one shared instance. init must run before any password call, because it
 * opens the preferences and loads the stored hash, and a stored hash starts the helper locked.
 * Unlocking uses a fingerprint prompt when the setting is on, the device can authenticate and no
 * fingerprint attempt has failed; otherwise it uses a password dialog or the keyguard activity,
 * and a match clears the locked flag. The can*Keyguard checks pair having a password with
 * per-feature switches in Config.
 */
package com.jalvalin.graybox.safe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.GlobalHelper;
import com.jalvalin.graybox.common.PkgID;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.ui.PasswordDialog;
import com.jalvalin.graybox.ui.activity.KeyguardActivity;
import com.jalvalin.graybox.utils.HashUtils;
import com.jalvalin.graybox.utils.ToastUtils;

/**
 * 锁屏密码助手
 */
public class KeyguardHelper {
    public static final String ACTION_PASSWORD_SET = PkgID.getMe() + ".ACTION_PASSWORD_SET";
    public static final String ACTION_PASSWORD_CANCEL = PkgID.getMe() + ".ACTION_PASSWORD_CANCEL";
    private BiometricPrompt mBiometricPrompt;

    public interface OnPasswordCheckListener {
        void onPasswordOk();
    }

    /**
     * Creates the single instance lazily under the class lock; the constructor ignores its
     * context, so init is still needed before use.
     */
    public static KeyguardHelper getInstance() {
        synchronized (KeyguardHelper.class) {
            if (instance == null)
                instance = new KeyguardHelper(GlobalHelper.getContext());
        }
        return instance;
    }

    private KeyguardHelper(Context context) {
    }

    /**
     * Only the first call has effect, since later calls find mPrefs already set; a stored
     * non-empty hash makes the helper start locked.
     */
    public void init(Context context) {
        if (mPrefs == null) {
            mPrefs = context.getSharedPreferences("keyguard_settings", Context.MODE_PRIVATE);
            mPassword = loadPassword();
            if (hasPassword()) mKeyguardLocked = true;
        }
    }

    /**
     * A missing value and an empty value both come back as null, so hasPassword treats them alike.
     */
    private String loadPassword() {
        String p = mPrefs.getString("password", null);
        if (p == null || p.isEmpty()) return null;
        return p;
    }

    public boolean hasPassword() {
        return TextTk.has(mPassword);
    }

    /**
     * Fingerprint is offered only when the user setting is on and the device reports a strong
     * biometric ready to use.
     */
    public boolean hasFingerprint(Context context) {
        return Config.enableFingerprint && canFingerprintAuthenticate(context);
    }

    /**
     * Null or empty removes the stored entry and the in-memory copy; otherwise only the hash is
     * stored. apply writes in the background while mPassword changes at once.
     */
    public void updatePassword(String password) {
        if (password == null || password.isEmpty()) {
            mPrefs.edit().remove("password").apply();
            mPassword = null;
        } else {
            mPassword = calcPasswordHash(password);
            mPrefs.edit().putString("password", mPassword).apply();
        }
    }

    /**
     * With no password the keyguard never counts as locked, whatever mKeyguardLocked holds.
     */
    public boolean isKeyguardLocked() {
        return hasPassword() && mKeyguardLocked;
    }

    /**
     * Hashes the entry and compares it with the stored hash; with no password set every entry
     * fails.
     */
    public boolean checkPassword(String password) {
        if (hasPassword()) {
            return mPassword.equals(calcPasswordHash(password));
        }
        return false;
    }

    /**
     * showFingerprintKeyguard always returns true, so the password activity opens only when
     * fingerprint is off, unavailable or has already failed.
     */
    public void startKeyguard(final AppCompatActivity context) {
        boolean fingerprint = false;
        if (!mFingerprintFailure && hasFingerprint(context)) {
            fingerprint = showFingerprintKeyguard(context);
        }
        if (!fingerprint) showPasswordKeyguard(context);
    }

    public boolean shouldFingerprint(Context ctx) {
        return !mFingerprintFailure && hasFingerprint(ctx);
    }

    public void showPasswordKeyguard(Context context) {
        context.startActivity(new Intent(context, KeyguardActivity.class));
    }

    /**
     * Success clears the locked flag. Failure sets the failure flag, so later startKeyguard calls
     * fall back to the password, and after 500 ms brings the activity to the front again. Cancel
     * sends the task to the back while it stays locked.
     */
    public boolean showFingerprintKeyguard(final AppCompatActivity context) {
        FingerprintHelper helper = new FingerprintHelper()
                .setOnAuthenticationListener(new FingerprintHelper.OnAuthenticationListener() {
                    @Override
                    public void onAuthentication(boolean authenticated) {
                        if (authenticated) {
                            setKeyguardLocked(false);
                        } else {
                            setFingerprintFailure(true);
                            MainApp.runDelayTask(500, new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtils.moveToFront(context, context);
                                }
                            });
                        }
                    }

                    @Override
                    public void onAuthenticationCancel() {
                        context.moveTaskToBack(true);
                    }
                });
        helper.start(context);
        return true;
    }

    public boolean canStartKeyguard() {
        return hasPassword() && Config.passwordForStart;
    }

    public boolean canUninstallKeyguard() {
        return hasPassword() && Config.passwordForUninstall;
    }

    public boolean canInstallAppsKeyguard() {
        return hasPassword() && Config.passwordForInstallApps;
    }

    public boolean canAdvancedKeyguard() {
        return hasPassword() && Config.passwordForAdvanced;
    }

    public PasswordDialog startPasswordAuthentication(Context context, OnPasswordCheckListener listener) {
        return startPasswordAuthentication(context, listener, null);
    }

    /**
     * The dialog is dismissed before the check, so a wrong entry only shows a toast and the caller
     * must open a new dialog. A match unlocks and then notifies the listener. Forgotten passwords
     * are handed to GrayBoxManager.
     */
    public PasswordDialog startPasswordAuthentication(final Context context,
                                                      final OnPasswordCheckListener listener,
                                                      DialogInterface.OnDismissListener onDismissListener) {
        final PasswordDialog dialog = new PasswordDialog(context);
        dialog.setOnDismissListener(onDismissListener);
        dialog.setOnPasswordListener(new PasswordDialog.OnPasswordListener() {
            @Override
            public void onInputPassword(PasswordDialog dialog, String password) {
                dialog.dismiss();
                if (checkPassword(password)) {
                    setKeyguardLocked(false);
                    if (listener != null) listener.onPasswordOk();
                } else {
                    ToastUtils.show(context, R.string.password_error);
                }
            }

            @Override
            public void onForgetPassword(PasswordDialog dialog) {
                // 忘记密码
                GrayBoxManager.getInstance().showForgetPassword(context, null);
            }
        }).show();
        return dialog;
    }

    /**
     * Unlike startKeyguard, a failed fingerprint here opens the password dialog at once and leaves
     * the failure flag unset; cancelling does nothing.
     */
    public void startAuthentication(final FragmentActivity context,
                                    final OnPasswordCheckListener listener) {
        boolean fingerprint = false;
        if (!mFingerprintFailure && hasFingerprint(context)) {
            FingerprintHelper helper = new FingerprintHelper()
                    .setOnAuthenticationListener(new FingerprintHelper.OnAuthenticationListener() {
                        @Override
                        public void onAuthentication(boolean authenticated) {
                            if (authenticated) {
                                setKeyguardLocked(false);
                                listener.onPasswordOk();
                            } else {
                                startPasswordAuthentication(context, listener);
                            }
                        }

                        @Override
                        public void onAuthenticationCancel() {
                            // Do nothing
                        }
                    });
            helper.start(context);
            fingerprint = true;
        }
        if (!fingerprint) {
            startPasswordAuthentication(context, listener);
        }
    }

    /**
     * Any throwable from the biometric library counts as not able to authenticate.
     */
    public boolean canFingerprintAuthenticate(Context context) {
        try {
            BiometricManager biometricManager = BiometricManager.from(context);
            int canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            return canAuth == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns the fingerprint setting off and saves it when it is on but the device can no longer
     * authenticate.
     */
    public void updateFingerprintConfig(Context context) {
        if (Config.enableFingerprint && !canFingerprintAuthenticate(context)) {
            Config.enableFingerprint = false;
            Config.save("enableFingerprint", false);
        }
    }

    public void clearPassword() {
        updatePassword(null);
    }

    public String getPassword() {
        return mPassword;
    }

    public void setFingerprintFailure(boolean failure) {
        mFingerprintFailure = failure;
    }

    public void setKeyguardLocked(boolean locked) {
        mKeyguardLocked = locked;
    }

    /**
     * The same input always gives the same hash string, which lets checkPassword compare hashes
     * instead of plain text.
     */
    public static String calcPasswordHash(String password) {
        return HashUtils.calcStringHash(password, "SHA-256");
    }

    private static KeyguardHelper instance;
    private SharedPreferences mPrefs;
    /**
     * Stored hash, never the plain password; null means no password.
     */
    private String mPassword;
    private boolean mKeyguardLocked;
    /**
     * Stays set until setFingerprintFailure(false) is called; init does not reset it.
     */
    private boolean mFingerprintFailure;
    private int mFingerprintFailureCount;
}
