/*
 * Builds a general-purpose system-overlay alert with an icon, a title, a message and optional
 * positive and negative buttons. The icon, title and message are only stored by their setters and
 * are copied into the views when show runs. The button setters wire their views at once. Each
 * click removes the window first, then calls the listener with a BUTTON_* constant. start and
 * cancel add and remove the single inflated view through WindowManager and swallow any failure.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;

public class AlertWindow {
    private static final String TAG = "AlertWindow";
    /** 按钮 */
    public static final int BUTTON_POSITIVE = -1;
    /**
     * These values match DialogInterface's -1/-2/-3 button codes; no button in this class reports
     * BUTTON_NEUTRAL.
     */
    public static final int BUTTON_NEGATIVE = -2;
    public static final int BUTTON_NEUTRAL = -3;
    protected Drawable mIcon;
    protected CharSequence title;
    protected CharSequence message;
    protected Context mContext;
    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mParams; // 窗口参数
    protected boolean mShowing; // 是否正在显示
    protected boolean mStarting; // 是否正在启动
    protected View mContentView;

    public AlertWindow(Context context) {
        this.mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The default LayoutParams are MATCH_PARENT in both directions, and no flags are set, so
        // the window fills the screen, takes focus and is touch-modal.
        mParams = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        mParams.format = PixelFormat.RGBA_8888;
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mContentView = LayoutInflater.from(context).inflate(R.layout.window_alert, null);
    }

    /**
     * The drawable is resolved right away from mContext; this and setIcon(Drawable) write the same
     * field, so whichever runs last wins.
     */
    public void setIcon(@DrawableRes int resId) {
        // 设置图标
        mIcon = ContextCompat.getDrawable(mContext, resId);
    }

    /**
     * Calling this again replaces the button's text and handler; with a null listener the button
     * still closes the window.
     */
    public void setPositiveButton(CharSequence text, final OnClickListener listener) {
        // 设置按钮
        Button bn_positive = mContentView.findViewById(R.id.bn_positive);
        bn_positive.setText(text);
        bn_positive.setVisibility(View.VISIBLE);
        bn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (listener != null) {
                    listener.onClick(AlertWindow.this, BUTTON_POSITIVE);
                }
            }
        });
    }

    public void setNegativeButton(CharSequence text, final OnClickListener listener) {
        // 设置按钮
        Button bn_negative = mContentView.findViewById(R.id.bn_negative);
        bn_negative.setText(text);
        bn_negative.setVisibility(View.VISIBLE);
        bn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (listener != null) {
                    listener.onClick(AlertWindow.this, BUTTON_NEGATIVE);
                }
            }
        });
    }

    /**
     * The view is attached first and filled afterwards. Changes made by setTitle, setMessage or
     * setIcon after show appear only on the next show.
     */
    public void show() {
        start();
        mContentView.setVisibility(View.VISIBLE);
        ImageView iv_icon = mContentView.findViewById(R.id.iv_icon);
        TextView tv_title = mContentView.findViewById(R.id.tv_title);
        TextView tv_message = mContentView.findViewById(R.id.tv_message);
        iv_icon.setImageDrawable(mIcon);
        tv_title.setText(title);
        tv_message.setText(message);
        mShowing = true;
    }

    public void start() {
        try {
            mWindowManager.addView(mContentView, mParams);
            mStarting = true;
            Dbg.print(TAG, "start");
        } catch (Exception e) {
            Dbg.error(TAG, "start");
        }
    }

    /**
     * If the view was never added, removeView throws; the error is printed and mStarting stays
     * unchanged.
     */
    public void cancel() {
        try {
            mWindowManager.removeView(mContentView);
            mStarting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIcon(Drawable icon) {
        this.mIcon = icon;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public interface OnClickListener {
        void onClick(AlertWindow dialog, int which);
    }
}
