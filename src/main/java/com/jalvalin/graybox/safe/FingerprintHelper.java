/*
 * Runs a single strong-biometric prompt through androidx BiometricPrompt and reports the outcome
 * to the listener. Success reports true. A cancel from the system, the Back key or the negative
 * button reports cancel. Any other error, and the first unrecognized finger, cancel the prompt and
 * report false. The listener field is read when each callback fires, so it should be set before
 * start.
 */
package com.jalvalin.graybox.safe;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;

public class FingerprintHelper {

    private BiometricPrompt mBiometricPrompt;

    private OnAuthenticationListener onAuthenticationListener;
    /**
     * Reset to 0 by each start and again whenever it reaches the threshold in
     * onAuthenticationFailed.
     */
    private int mFingerprintFailureCount;
    private boolean mFingerprintFailure;

    public void start(FragmentActivity activity) {
        try {
            mFingerprintFailureCount = 0;

            mBiometricPrompt = new BiometricPrompt(activity, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errCode, errString);
                    Dbg.print(errCode, errString);
                    // A cancel (by the system, by Back or by the negative button) is reported
                    // separately. Every other error cancels the prompt and reports failure.
                    if (errCode == BiometricPrompt.ERROR_CANCELED || errCode == BiometricPrompt.ERROR_USER_CANCELED
                            || errCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {// 认证已取消
                        if (onAuthenticationListener != null) {
                            onAuthenticationListener.onAuthenticationCancel();
                        }
                    } else {
                        try {
                            // Cancellation errors are caught locally so the failure report below
                            // always reaches the listener.
                            mBiometricPrompt.cancelAuthentication();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        if (onAuthenticationListener != null) {
                            onAuthenticationListener.onAuthentication(false);
                        }
                    }
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Dbg.print("ok");
                    if (onAuthenticationListener != null) {
                        onAuthenticationListener.onAuthentication(true);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Dbg.print("认证失败");
                    mFingerprintFailureCount += 1;
                    // The threshold is 1, so the very first unrecognized finger ends the prompt:
                    // the counter goes 0 to 1, is reset to 0, and false is reported.
                    if (mFingerprintFailureCount == 1) {
                        mFingerprintFailureCount = 0;
                        try {
                            mBiometricPrompt.cancelAuthentication();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        if (onAuthenticationListener != null) {
                            onAuthenticationListener.onAuthentication(false);
                        }
                    }
                }
            });

            // A negative button text is required here because device credentials are not among the
            // allowed authenticators.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.app_name))
                    .setSubtitle("请进行指纹认证")
                    .setNegativeButtonText("取消")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            mBiometricPrompt.authenticate(promptInfo);
        } catch (Throwable t) {
            t.printStackTrace();
            if (onAuthenticationListener != null) {
                onAuthenticationListener.onAuthentication(false);
            }
        }
    }

    public interface OnAuthenticationListener {
        /**
         * 认证结果
         */
        void onAuthentication(boolean ok);

        /**
         * 认证被取消
         */
        void onAuthenticationCancel();
    }

    /**
     * Returns this so the call can be chained before start.
     */
    public FingerprintHelper setOnAuthenticationListener(OnAuthenticationListener onAuthenticationListener) {
        this.onAuthenticationListener = onAuthenticationListener;
        return this;
    }

}
