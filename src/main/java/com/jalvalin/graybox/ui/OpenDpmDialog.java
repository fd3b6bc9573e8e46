/*
 * Shows a dialog of five activation options from dialog_open_dpm. A click on any option closes the
 * dialog and passes the clicked view to one listener, which tells the options apart by view id.
 * The listener is read at click time, so it may be set before or after show().
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;

public class OpenDpmDialog implements View.OnClickListener {
    private Context mContext;
    private AlertDialog mDialog;

    private View.OnClickListener onClickListener;

    public OpenDpmDialog(Context context) {
        this.mContext = context;
    }


    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_open_dpm, null);
        // All five options share this object as their click handler, so onClick must handle every
        // one of them.
        view.findViewById(R.id.rb_admin_root).setOnClickListener(this);
        view.findViewById(R.id.rb_admin_tool).setOnClickListener(this);
        view.findViewById(R.id.rb_admin_script).setOnClickListener(this);
        view.findViewById(R.id.rb_admin_adb).setOnClickListener(this);
        view.findViewById(R.id.rb_admin_shizuku).setOnClickListener(this);
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle("选择激活方式")
                .setView(view)
                .create();
        mDialog.show();
    }


    @Override
    public void onClick(View v) {
        // mDialog is set only in show(), so this check guards against a click arriving before any
        // dialog exists.
        if (mDialog != null)
            mDialog.dismiss();
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }


    public OpenDpmDialog setOnItemClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
