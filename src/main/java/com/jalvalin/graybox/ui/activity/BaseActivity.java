/*
 * Base for the app's screens. onCreate calls onCreated, and unless it returns true, initView and
 * then initData. Subclasses therefore set their layout in onCreated, look up views in initView and
 * use those views in initData. onStart and onStop keep MainApp's shared set of started activities:
 * onAppToFront fires when the set goes from empty to one, and onAppToBack when it empties again.
 * The class also routes every click to viewClick and offers start, status-bar and progress-dialog
 * helpers. The progress dialog can be shown after a 500 ms delay, and it is dropped if progressEnd
 * comes first.
 */
package com.jalvalin.graybox.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.LogMgr;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.utils.ToastUtils;

import java.util.Set;

/**
 * 基础界面类
 *
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True only between onResume and onPause; read through isResume().
     */
    private boolean isResume;

    /**
     * Set in onCreate so anonymous listeners in subclasses can reach the activity as a Context.
     */
    protected BaseActivity me;
    protected View mContentView;
    protected MainApp mMainApp;
    /**
     * These singletons are fetched when the activity object is constructed, before onCreate runs.
     */
    protected Handler mHandler = MainApp.getHandler();
    protected SafeManager mSafeManager = SafeManager.getInstance();
    protected GrayBoxManager mGrayBoxManager = GrayBoxManager.getInstance();
    protected KeyguardHelper mKeyguardHelper = KeyguardHelper.getInstance();
    protected LicenseManager mLicenseManager = LicenseManager.getInstance();
    private float mOldDimAmount = -1.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before onStart, which reaches the shared activity set through it.
        mMainApp = MainApp.with(this);
        LogMgr.i(getClass().getSimpleName(), "onCreate");
        me = this;
        // A window feature must be requested before any content is added, so this precedes both
        // super.onCreate and onCreated's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // A subclass that returns true does its own setup; initView and initData are then skipped
        // entirely.
        if (onCreated(savedInstanceState)) {
            return;
        }

        initView();
        initData(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMgr.i(getClass().getSimpleName(), "onStart");
        // The emptiness check must come before the add, or the front event would never fire.
        // Switching from A to B runs B.onStart before A.onStop, so the set never empties and
        // neither event fires.
        if (getActivities().isEmpty()) {
            onAppToFront(this);
        }
        getActivities().add(this);
    }

    public Set<BaseActivity> getActivities() {
        return mMainApp.getActivities();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
        LogMgr.i(getClass().getSimpleName(), "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        LogMgr.i(getClass().getSimpleName(), "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMgr.i(getClass().getSimpleName(), "onStop");
        // Removing first means the back event fires only when the last started activity stops.
        getActivities().remove(this);
        if (getActivities().isEmpty()) {
            onAppToBack(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMgr.i(getClass().getSimpleName(), "onDestroy");
    }

    /**
     * App 切到前线
     */
    public void onAppToFront(BaseActivity activity) {

    }

    /**
     * App 退到后台
     */
    public void onAppToBack(BaseActivity activity) {

    }

    /**
     * @param savedInstanceState
     * @return 返回true时不执行init，自己在onCreate初始化界面和数据
     */
    protected abstract boolean onCreated(Bundle savedInstanceState);

    protected abstract void initView();

    protected abstract void initData(Context context);

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent and kept in mContentView. With a null root, the inflater ignores
        // the layout_ attributes on the layout's root view.
        super.setContentView(mContentView = LayoutInflater.from(this).inflate(layoutResID, null));
    }

    /**
     * Unchecked cast: asking for the wrong view type fails with ClassCastException where the
     * result is assigned, and a missing id returns null.
     */
    protected <T extends View> T $(int id) {
        //noinspection unchecked
        return (T) super.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        // Every click is routed to viewClick, so subclasses register `this` as the listener and
        // branch on the view id.
        viewClick(v);
    }

    protected void go(Class<? extends Activity> target) {
        startActivity(new Intent(this, target));
    }

    protected void goTask(Class<? extends Activity> target) {
        Intent intent = new Intent(this, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void go(Class<? extends Activity> target, int requestCode) {
        startActivityForResult(new Intent(this, target), requestCode);
    }

    protected void go(Class<? extends Activity> target, int requestCode, int flags) {
        Intent intent = new Intent(this, target);
        intent.addFlags(flags);
        startActivityForResult(intent, requestCode);
    }

    public abstract void viewClick(View v);

    public void showToast(Object e) {
        ToastUtils.show(this, e);
    }

    public void setStatusBarColor(int statusBarColor) {
        getWindow().setStatusBarColor(statusBarColor);
    }

    public void setStatusBarColor(int statusBarColor, boolean light) {
        setStatusBarColor(statusBarColor);
        setStatusBarMode(light);
    }

    protected boolean isStatusBarLight() {
        return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    public void setStatusBarMode(boolean light) {
        View decorView = getWindow().getDecorView();
        int oldSystemUiVisibility = decorView.getSystemUiVisibility();
        // Only the light-status-bar bit changes. Example: old flags 0x100 with light=true gives
        // 0x100 | 0x2000 = 0x2100; with light=false, 0x2100 & ~0x2000 gives 0x100 again.
        int newSystemUiVisibility = light ? oldSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : oldSystemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(newSystemUiVisibility);
    }

    public void setStatusBarColorResource(int statusBarColorResID) {
        setStatusBarColor(ContextCompat.getColor(this, statusBarColorResID));
    }

    public static void start(Context context, Class targetActivityClass) {
        AppManager.start(context, targetActivityClass);
    }

    public static void startNewTask(Context context, Class targetActivityClass) {
        AppManager.start(context, targetActivityClass, true);
    }

    public static void startClearTask(Context context, Class targetActivityClass) {
        AppManager.start(context, targetActivityClass, true, true);
    }

    private AlertDialog mDialog;
    /**
     * Reads tag and msg when it runs, not when it is posted, so the values from the latest
     * progressStartDelay call win. The two-argument overload it calls makes the dialog cancelable.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            progressStart(tag, msg);
        }
    };
    private Object tag;
    private CharSequence msg;

    protected void progressStart() {
        // Not cancelable, with the layout's own message text.
        progressStart(null, false);
    }

    /**
     * Builds a new dialog on each call and keeps only the latest in mDialog, which is the one
     * progressEnd closes. A dialog still showing from an earlier call is closed first.
     */
    protected void progressStart(Object tag, boolean cancelable, CharSequence msg) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        if (msg != null) tv_msg.setText(msg);
        mDialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        mDialog.setCanceledOnTouchOutside(false);
        // Any dismissal, including cancel from progressEnd or the back key, also drops a pending
        // delayed start so the dialog does not reopen.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainApp.getHandler().removeCallbacks(mProgressRunnable);
            }
        });
        mDialog.setCancelable(cancelable);
        // If show fails, the error is only printed; mDialog stays assigned but is not showing.
        try {
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * If progressEnd runs within 500 ms, the pending runnable is removed and no dialog appears at
     * all.
     */
    protected void progressStartDelay(Object tag, CharSequence msg) {
        this.tag = tag;
        this.msg = msg;
        MainApp.getHandler().postDelayed(mProgressRunnable, 500);
    }

    /**
     * Cancels whichever dialog was created last and removes any pending delayed start, so it is
     * harmless to call when nothing is showing.
     */
    public void progressEnd() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        MainApp.getHandler().removeCallbacks(mProgressRunnable);
    }

    public void progressStart(Object tag) {
        progressStart(tag, true, null);
    }

    public void progressStart(Object tag, CharSequence msg) {
        progressStart(tag, true, msg);
    }

    public void progressStart(Object tag, boolean cancelable) {
        progressStart(tag, cancelable, null);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to.
     */
    protected <T extends BaseActivity> T getThis() {
        return (T) this;
    }

    public boolean isResume() {
        return isResume;
    }

}
