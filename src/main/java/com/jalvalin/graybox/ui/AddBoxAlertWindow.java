/*
 * Shows a centered, dimmed system-overlay window that asks whether to add one app, identified by
 * package name, to the box. The constructor builds the window parameters, inflates the layout and
 * makes the root view swallow keys, with back closing the window. setPackageName fills in the
 * app's icon and label and wires both buttons; each button first removes the window, then reports
 * the package name to the listener. setPackageName should come before show, or the buttons have no
 * handlers; the listener is read only at click time, so it can be set at any point before a click.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.widget.CustomLinearLayout;
import com.jalvalin.graybox.widget.DispatchKeyEventListener;

public class AddBoxAlertWindow {
    protected Context mContext;
    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mParams;
    protected boolean mShowing; // 是否正在显示
    protected boolean mStarting; // 是否正在启动
    protected View mContentView;
    private String packageName;
    private OnAddBoxListener onAddBoxListener;

    public AddBoxAlertWindow(Context context) {
        mContext = context;
        mParams = new WindowManager.LayoutParams();
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Overlay windows must use TYPE_APPLICATION_OVERLAY from API 26 (O) on; older releases
        // fall back to TYPE_SYSTEM_ERROR.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        mParams.format = PixelFormat.RGBA_8888;
        mParams.gravity = Gravity.CENTER;
        mContentView = LayoutInflater.from(context).inflate(R.layout.window_alert_add_box, null);
        // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it,
        // WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE, and DIM_BEHIND darkens the
        // screen by dimAmount.
        mParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mParams.dimAmount = 0.5f;
        // 这个容器专门用来截获返回键
        CustomLinearLayout layout = (CustomLinearLayout) mContentView;
        layout.setDispatchKeyEventListener(new DispatchKeyEventListener() {
            @Override
            public boolean dispatchKeyEvent(View v, KeyEvent event) {
                // 拦截所有按键, 点击返回键取消弹窗
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
                    cancel();
                }
                // Returning true consumes every key, so only a back press (on ACTION_DOWN) has any
                // effect: it closes the window.
                return true;
            }
        });
    }
    
    /**
     * A null name is stored but leaves the views and buttons as they were.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        if (packageName == null)
            return;
        ImageView iv_icon = mContentView.findViewById(R.id.iv_icon);
        TextView tv_title = mContentView.findViewById(R.id.tv_title);
        TextView tv_message = mContentView.findViewById(R.id.tv_message);
        Drawable icon = AppManager.getAppIcon(packageName);
        String appName = AppManager.getAppLabel(packageName);
        iv_icon.setImageDrawable(icon);
        tv_title.setText("是否添加应用到灰匣中？");
        tv_message.setText(appName);
        // 对话框布局的点击事件
        mContentView.findViewById(R.id.bn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is removed before the listener runs, so the listener sees it already
                // closed.
                cancel();
                if (onAddBoxListener != null) {
                    onAddBoxListener.onAddBox(packageName);
                }
            }
        });
        mContentView.findViewById(R.id.bn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (onAddBoxListener != null) {
                    onAddBoxListener.onCancel(packageName);
                }
            }
        });
    }

    /**
     * mShowing becomes true even when start could not add the view, because start swallows the
     * failure.
     */
    public void show() {
        start();
        mShowing = true;
    }

    public void start() {
        try {
            // addView throws if the view is already attached or overlay permission is missing; the
            // error is printed and mStarting keeps its old value.
            mWindowManager.addView(mContentView, mParams);
            mStarting = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        try {
            // removeView throws when the view is not attached, for example on a second cancel;
            // mStarting is cleared only when removal succeeds.
            mWindowManager.removeView(mContentView);
            mStarting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnAddBoxListener(OnAddBoxListener onAddBoxListener) {
        this.onAddBoxListener = onAddBoxListener;
    }

    public interface OnAddBoxListener {
        void onAddBox(String packageName);
        void onCancel(String packageName);
    }
}
