/*
 * Asks for a password in a dialog with OK, Cancel and a forgot-password button, and raises the
 * soft keyboard. Tapping outside does not close it. OK passes non-empty input to onInputPassword
 * without closing the dialog, so the caller decides when to call dismiss(). The dismiss listener
 * is read while show() builds the dialog, so setOnDismissListener must be called before show() to
 * take effect.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;

public class PasswordDialog {
    private Context mContext;
    private AlertDialog mDialog;

    private OnPasswordListener onPasswordListener;
    private DialogInterface.OnDismissListener onDismissListener;

    public PasswordDialog(Context context) {
        this.mContext = context;
    }

    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_password, null);
        EditText et_password = view.findViewById(R.id.et_password);

        // OK gets a null listener here because its real handler is set on the button after show().
        // That replacement bypasses AlertDialog's automatic dismiss, so the dialog stays open
        // after OK. Cancel and the neutral button still close the dialog as usual.
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle("安全提示")
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton("忘记密码", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onPasswordListener != null)
                            onPasswordListener.onForgetPassword(PasswordDialog.this);
                    }
                })
                .setOnDismissListener(onDismissListener)
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        // Asks the system to keep the soft keyboard visible while the dialog window has focus.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mDialog.show();
        // getButton returns the button only after show() has built the dialog's views, so this
        // must come after mDialog.show().
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = et_password.getText().toString();
                        // Empty input is ignored: no callback fires and the dialog stays open.
                        if (password.isEmpty())
                            return;
                        if (onPasswordListener != null)
                            onPasswordListener.onInputPassword(PasswordDialog.this, password);
                    }
                });

        et_password.requestFocus();

        UIUtils.showInputKeyboard(mContext, et_password);
    }


    /**
     * Clearing mDialog makes a second dismiss() a no-op. A later show() builds a fresh dialog.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }


    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }


    public PasswordDialog setOnPasswordListener(OnPasswordListener onPasswordListener) {
        this.onPasswordListener = onPasswordListener;
        return this;
    }


    public interface OnPasswordListener {
        void onInputPassword(PasswordDialog dialog, String password);

        void onForgetPassword(PasswordDialog dialog);
    }
}
