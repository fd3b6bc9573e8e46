/*
 * Shows a bottom popup menu of actions for a single app. Every action row shares one click
 * listener, and the caller tells the rows apart by view id. setApp, setControlApp,
 * setShortcutCount and setOnClickListener must all be called before show: show reads them once
 * while it builds a new popup, and a null app makes it throw. The labels and which rows are
 * visible depend on the app's control and frozen flags, shell mode, and the package's stopped and
 * suspended state as reported by AppManager. cancel dismisses only the popup created by the most
 * recent show.
 */
package com.jalvalin.graybox.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.utils.ImageUtils;

/**
 * App管理对话框
 */
public class AppControlDialog {
    /**
     * This must be an Activity, because show anchors the popup to its window's decor view.
     */
    private Activity mContext;
    private PopupWindow mPopupWindow;
    private View.OnClickListener onClickListener;
    private App app;
    private boolean isControlApp;
    /**
     * The number of shortcuts already created; the label shows one more than this.
     */
    private int shortcutCount;

    public AppControlDialog(Activity context) {
        mContext = context;
    }

    public void show() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_control, null);
        TextView tv_name = contentView.findViewById(R.id.tv_name);
        ImageView iv_icon = contentView.findViewById(R.id.iv_icon);
        TextView tv_add_box = contentView.findViewById(R.id.tv_add_box);
        TextView tv_hide = contentView.findViewById(R.id.tv_hide);
        TextView tv_suspend = contentView.findViewById(R.id.tv_suspend);
        View vg_start = contentView.findViewById(R.id.vg_start);
        // The listener is attached here at show time, so changing it afterwards has no effect on
        // the popup already shown.
        vg_start.setOnClickListener(onClickListener);
        ViewGroup vg_hide = contentView.findViewById(R.id.vg_hide);
        ViewGroup vg_freeze_hide = contentView.findViewById(R.id.vg_freeze_hide);
        ViewGroup vg_freeze_no_hide = contentView.findViewById(R.id.vg_freeze_no_hide);
        ViewGroup vg_force_stop = contentView.findViewById(R.id.vg_force_stop);
        TextView tv_create_shortcut = contentView.findViewById(R.id.tv_create_shortcut);
        vg_hide.setOnClickListener(onClickListener);
        vg_freeze_hide.setOnClickListener(onClickListener);
        vg_freeze_no_hide.setOnClickListener(onClickListener);

        View vg_suspend = contentView.findViewById(R.id.vg_suspend);
        vg_suspend.setOnClickListener(onClickListener);
        View vg_add_box = contentView.findViewById(R.id.vg_add_box);
        vg_add_box.setOnClickListener(onClickListener);
        View vg_uninstall = contentView.findViewById(R.id.vg_uninstall);
        vg_uninstall.setOnClickListener(onClickListener);
        View vg_view_detail = contentView.findViewById(R.id.vg_view_detail);
        vg_view_detail.setOnClickListener(onClickListener);
        View vg_other = contentView.findViewById(R.id.vg_other);
        vg_other.setOnClickListener(onClickListener);
        View vg_permission = contentView.findViewById(R.id.vg_permission);
        vg_permission.setOnClickListener(onClickListener);
        View vg_create_shortcut = contentView.findViewById(R.id.vg_create_shortcut);
        vg_create_shortcut.setOnClickListener(onClickListener);

        tv_name.setText(app.name);
        ImageUtils.showImage(iv_icon, app.icon);
        if (isControlApp) {
            tv_add_box.setText("从" + mContext.getString(R.string.app_name) + "中移除");
        } else {
            tv_add_box.setText("添加到" + mContext.getString(R.string.app_name) + "中");
        }
        TextView tv_force_stop = contentView.findViewById(R.id.tv_force_stop);
        // Controlled apps always get the single isolate/unisolate row. Other apps get that row
        // only when frozen; otherwise they get the two freeze options.
        if (isControlApp) {
            vg_hide.setVisibility(View.VISIBLE);
            vg_freeze_hide.setVisibility(View.GONE);
            vg_freeze_no_hide.setVisibility(View.GONE);
            if (app.isFreeze) {
                tv_hide.setText("解除隔离");
            } else {
                tv_hide.setText("隔离");
            }
        } else {
            if (app.isFreeze) {
                vg_freeze_hide.setVisibility(View.GONE);
                vg_freeze_no_hide.setVisibility(View.GONE);
                vg_hide.setVisibility(View.VISIBLE);
                tv_hide.setText("解除隔离");
            } else {
                vg_freeze_hide.setVisibility(View.VISIBLE);
                vg_freeze_no_hide.setVisibility(View.VISIBLE);
                vg_hide.setVisibility(View.GONE);
            }
        }
        // The force-stop row is visible only in shell mode, whatever the package state.
        if (GrayBoxManager.isShellModeEnabled()) {
            vg_force_stop.setVisibility(View.VISIBLE);
        } else {
            vg_force_stop.setVisibility(View.GONE);
        }
        // An already stopped package gets a gray label and no click listener, so tapping that row
        // does nothing.
        if (AppManager.isPackageStopped(this.app.packageName)) {
            tv_force_stop.setTextColor(Color.parseColor("#c0c0c0"));
        } else {
            vg_force_stop.setOnClickListener(onClickListener);
            tv_force_stop.setTextColor(ContextCompat.getColor(mContext, R.color.text_normal));
        }

        if (AppManager.isPackageSuspend(this.app.packageName)) {
            tv_suspend.setText("允许该应用启动");
        } else {
            tv_suspend.setText("禁止该应用启动");
        }
        // For example, a count of 2 makes the label read "创建快捷方式 (3)".
        if (shortcutCount == 0) {
            tv_create_shortcut.setText("创建快捷方式");
        } else {
            tv_create_shortcut.setText("创建快捷方式 (" + (shortcutCount + 1) + ")");
        }

        // The popup is focusable and has a non-null background, which lets back presses and
        // outside touches dismiss it on older platform versions too.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // 在底部显示
        mPopupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * A popup from an earlier show, replaced in mPopupWindow by a later one, is no longer
     * reachable from here.
     */
    public void cancel() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setControlApp(boolean controlApp) {
        isControlApp = controlApp;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setShortcutCount(int shortcutCount) {
        this.shortcutCount = shortcutCount;
    }
}
