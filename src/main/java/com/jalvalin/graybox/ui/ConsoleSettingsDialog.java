/*
 * Shows an AlertDialog with two radio groups, console theme and font size, preset from the values
 * given to the chained setters. The first pick in either group closes the dialog and forwards the
 * group and checked id to the caller's listener. Setters are called before show.
 */
package com.jalvalin.graybox.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;

public class ConsoleSettingsDialog implements RadioGroup.OnCheckedChangeListener {
    private Context mContext;
    /**
     * A theme of 0 means light and anything else dark; a font size of 12 is small, 14 is normal
     * and any other value, including the default 0, is large.
     */
    private int theme, fontSize;
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener;
    private AlertDialog mDialog;
    
    public ConsoleSettingsDialog(Context ctx) {
        mContext = ctx;
    }
    
    public ConsoleSettingsDialog setTheme(int theme) {
        this.theme = theme;
        return this;
    }
    
    public ConsoleSettingsDialog setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }
    
    public ConsoleSettingsDialog setOnCheckedChangeListener(
            RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
        return this;
    }
    
    @SuppressLint("InflateParams")
    public void show() {
        View root = LayoutInflater.from(mContext).inflate(R.layout.dialog_console_settings, null);
        RadioGroup rgTheme = root.findViewById(R.id.rg_theme);
        RadioGroup rgFontSize = root.findViewById(R.id.rg_font_size);
        if (theme == 0) {
            rgTheme.check(R.id.rb_light);
        } else {
            rgTheme.check(R.id.rb_dark);
        }
        // For example, a fontSize of 16, or one never set, checks rb_size_large.
        if (fontSize == 12) {
            rgFontSize.check(R.id.rb_size_small);
        } else if (fontSize == 14) {
            rgFontSize.check(R.id.rb_size_normal);
        } else {
            rgFontSize.check(R.id.rb_size_large);
        }
        // Listeners are set after the initial check() calls, so showing the preset is not reported
        // to the caller as a pick.
        rgTheme.setOnCheckedChangeListener(this);
        rgFontSize.setOnCheckedChangeListener(this);

        mDialog = new AlertDialog.Builder(mContext)
                .setTitle("设置")
                .setView(root)
                .create();
        mDialog.show();
    }

    /**
     * Does nothing when show has not been called yet.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The dialog closes before the pick is forwarded, so each pick ends the dialog; both
        // groups share this method, and the caller tells them apart by group or checkedId.
        dismiss();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(group, checkedId);
        }
    }
}
