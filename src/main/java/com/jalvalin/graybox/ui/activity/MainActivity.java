/*
 * Main screen of the app: a grid of the control apps plus a right-hand drawer with two tabs that
 * list user and system apps. Taps, long presses and menus are routed to SafeManager calls that
 * freeze, hide, suspend, launch or uninstall packages. Startup runs onCreated, then initData's
 * chain of privilege, device id and read-apps permission checks, ending in initGlobalData. That
 * method loads data on a background thread and posts updateControlUI and then updatePickerUI to
 * the main thread. Most handlers set flags on an App looked up in mSourceApps and then call
 * refreshAllUI to redraw both the grid and the picker fragments. Broadcast receivers,
 * PackageStateManager callbacks and a delayed shell-status check keep that state in step with the
 * system, and onDestroy unregisters them.
 */
package com.jalvalin.graybox.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.tabs.TabLayout;
import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ActionID;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.common.AppShortcut;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.ContextHelper;
import com.jalvalin.graybox.common.DeviceUtils;
import com.jalvalin.graybox.common.GlobalHelper;
import com.jalvalin.graybox.common.PackageStateManager;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.common.ShortcutHelper;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.AdbShellClient;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.OnShellServiceListener;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.ShizukuManager;
import com.jalvalin.graybox.toolkit.ApplicationTk;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.toolkit.LogHelper;
import com.jalvalin.graybox.ui.AppControlDialog;
import com.jalvalin.graybox.ui.AppOtherDialog;
import com.jalvalin.graybox.ui.AppShortcutDialog;
import com.jalvalin.graybox.ui.ControlAppAdapter;
import com.jalvalin.graybox.ui.MainFragmentPagerAdapter;
import com.jalvalin.graybox.ui.MyItemTouchHelperCallback;
import com.jalvalin.graybox.ui.OnAppClickListener;
import com.jalvalin.graybox.ui.OnAppLongClickListener;
import com.jalvalin.graybox.ui.OnSizeChangeListener;
import com.jalvalin.graybox.ui.SetAlphaDialog;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.ui.fragment.AppFragment;
import com.jalvalin.graybox.ui.fragment.BaseFragment;
import com.jalvalin.graybox.utils.DialogUtils;
import com.jalvalin.graybox.widget.BoxLinearLayout;
import com.jalvalin.graybox.widget.CustomScrollView;
import com.jalvalin.graybox.widget.CustomViewPager;
import com.jalvalin.graybox.widget.GeneralRecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rikka.shizuku.Shizuku;

/**
 * 程序主界面
 */
public class MainActivity extends GrayBoxActivity implements OnAppClickListener,
        TextWatcher, PackageStateManager.OnPackageChangedListener, OnAppLongClickListener,
        BoxLinearLayout.OnModeChangeListener, PermissionUtils.OnRequestPermissionsResultCallbacks, MyItemTouchHelperCallback.OnItemSortListener, OnSizeChangeListener {

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so the screen can be opened from any Context, including a
     * service or the application context, not only from another activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 请求码：设置
     */
    private static final int REQUEST_SETTINGS = 1;
    /**
     * Activity request code used when the read-apps permission was refused and the user is sent to
     * the app settings page; onActivityResult then re-runs initMainEntry to check the permission
     * again.
     */
    private static final int REQUEST_READ_APPS = 2;
    private static final int REQUEST_VIP_SETTINGS = 3;

    /**
     * 标签个数
     */
    private static final int TYPE_COUNT = 2;
    /**
     * 标签列表
     */
    private static List<String> mTitles = CollectionTk.newArrayList(new String[]{"用户", "系统"});
    /**
     * Runtime permission request code, kept apart from the activity request codes; it is matched
     * in onPermissionsGranted and onPermissionsDenied.
     */
    private static final int REQUEST_PERMISSION_READ_APPS = 1000;
    /**
     * Request code passed to ShizukuManager.requestPermission; the answer arrives in
     * onRequestPermissionResultListener, not in onActivityResult.
     */
    private static final int REQUEST_SHIZUKU = 2000;
    private static final int REQUEST_INSTALL_SHORTCUT = 1001;
    private static final String TAG = "MainActivity";

    /**
     * 主界面总视图
     */
    private View mMainView;
    /**
     * 控制栏可滚动视图
     */
    private CustomScrollView mControlScrollView;
    /**
     * 控制栏进度条
     */
    private ProgressBar mControlProgressBar;
    /**
     * 控制栏
     */
    private GeneralRecyclerView mListView;
    /**
     * 控制列表适配器
     */
    private ControlAppAdapter mControlAppAdapter;
    /**
     * 选择应用抽屉
     */
    private DrawerLayout mDrawerLayout;
    /**
     * 标签分类布局
     */
    private TabLayout mTabLayout;
    /**
     * 标签视图
     */
    private CustomViewPager mViewPager;
    /**
     * 标签页适配器
     */
    private MainFragmentPagerAdapter mPageAdapter;
    /**
     * 搜索视图
     */
    private ViewGroup mSearchBar;
    /**
     * 搜索文本输入框
     */
    private EditText mSearchEdit;
    /**
     * 应用进度条
     */
    private ProgressBar mAppProgressBar;
    /**
     * 控制模式布局
     */
    private BoxLinearLayout mBoxLayout;
    /**
     * 控制状态视图
     */
    private View mStatusView;
    /**
     * 控制状态文本
     */
    private TextView mStatusTextView;
    /**
     * 排序模式底部视图
     */
    private View mBottomView;
    /**
     * 主界面框架视图
     */
    private View mAppFrameView;
    /**
     * 状态栏
     */
    private boolean mStatusBarMode;
    /**
     * 分隔线
     */
    private View mHomeDividerView;
    /**
     * 主屏恢复排序按钮
     */
    private Button mExitSortButton;

    /**
     * Created in onCreated, started at the end of updateControlUI and stopped in onDestroy; its
     * package events arrive in onPackageChanged.
     */
    private PackageStateManager mPackageStateManager;
    /**
     * Package name to App for every app the screen knows about, control apps included; receivers
     * and package events look apps up here and ignore names that are absent.
     */
    private Hashtable<String, App> mSourceApps = new Hashtable<>();
    /**
     * Keys 0 and 1 are created empty by initControlApps and filled by initAppTable: key 0 holds
     * non-system apps and key 1 system apps, the same order as mTitles and mFragments.
     */
    private Hashtable<Integer, List<App>> mAppTable = new Hashtable<>();
    /**
     * Backing list of the grid adapter; its order is the on-screen order, and onSortFinish saves
     * it through SafeManager after a drag.
     */
    private List<App> mControlApps = new ArrayList<App>();
    /**
     * Stays empty until initAppPicker runs, so code that adds to a fragment by index must check
     * for an empty list first.
     */
    private List<AppFragment> mFragments = new ArrayList<AppFragment>();
    /**
     * Each of these three flags guards one receiver so it is registered at most once and
     * unregisterReceiver is only called while it is registered.
     */
    private boolean mScreenReceiverEnabled;
    private boolean mCommonReceiverEnabled;
    private boolean mBoxReceiverEnabled;
    /**
     * Set by the search button and cleared by cancelSearch.
     */
    private boolean mSearchMode;
    /**
     * Tracked from onWindowFocusChanged; the delayed shell-status check does nothing while the
     * window lacks focus.
     */
    private boolean mWindowHasFocus;
    /**
     * Ordering for the picker lists, chosen by Config.appSortType: 1 by name, 2 by newest update,
     * 3 frozen apps first.
     */
    private Comparator<App> mAppComparator = new Comparator<App>() {
        @Override
        public int compare(App o1, App o2) {
            // Any other sort type falls out of the switch and compares equal; Collections.sort is
            // stable, so the existing order is kept.
            switch (Config.appSortType) {
                case 1:
                    if (o1.name != null && o2.name != null) {
                        // Uses the Chinese-locale Collator from mCollator so names are ordered by
                        // that locale's rules rather than by raw character codes.
                        return mCollator.compare(o1.name, o2.name);
                    }
                    // 名称缺失时按更新时间排序
                case 2:
                    // Newest first: with o1 at 200 and o2 at 100, o2 minus o1 is -100, signum
                    // gives -1 and o1 sorts earlier; signum reduces any difference to -1, 0 or 1
                    // before the cast.
                    return (int) Math.signum(o2.updateTime - o1.updateTime);
                case 3:
                    // Frozen apps sort ahead of unfrozen ones; two apps with the same frozen state
                    // reach the break and compare equal.
                    if (o1.isFreeze && !o2.isFreeze) {
                        return -1;
                    } else if (!o1.isFreeze && o2.isFreeze) {
                        return 1;
                    }
                    break;
            }
            return 0;
        }
    };
    /**
     * 排序模式下的拖动操作回调
     */
    private MyItemTouchHelperCallback mItemTouchCallback;
    /**
     * 是否关闭了Shell服务提示
     */
    private boolean mCloseShellModeAlert;
    /**
     * Single-thread executor for the ADB heartbeat, created lazily by getAdbCheckThread and shut
     * down and nulled by releaseAdbCheckThread; null means no executor exists.
     */
    private ExecutorService mAdbCheckThread;

    private Collator mCollator = Collator.getInstance(Locale.CHINA);
    /**
     * 屏幕监听广播
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both screen off and screen on relock the keyguard, so any screen toggle forces the
            // password check again before guarded actions.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                        || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // 屏幕开关时重新上锁
                    mKeyguardHelper.setKeyguardLocked(true);
                }
            }
        }
    };
    /**
     * 统一广播监听
     */
    private final BroadcastReceiver mCommonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                Dbg.print("mCommonReceiver", intent.getAction());
                // Freeze broadcasts carry a boolean "state" and a string list "packages"; only
                // apps present in mSourceApps have their flag changed.
                if (intent.getAction().equals(ActionID.ACTION_FREEZE_APPS)) {
                    boolean freeze = intent.getBooleanExtra("state", false);
                    List<String> packages = intent.getStringArrayListExtra("packages");
                    // A missing or empty package list returns before any redraw.
                    if (packages == null || packages.size() <= 0) {
                        return;
                    }
                    for (String packageName : packages) {
                        App app = mSourceApps.get(packageName);
                        if (app != null) {
                            app.isFreeze = freeze;
                        }
                    }
                    // 更新列表状态
                    refreshAllUI();
                }
            }
        }
    };
    /**
     * 添加应用广播监听
     */
    private final BroadcastReceiver mBoxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds a fresh App for the "package" extra; when makeApp gives null the broadcast is
            // ignored, and addControl skips an app already in the grid.
            String packageName = intent.getStringExtra("package");
            App app = AppManager.makeApp(packageName);
            if (app != null) {
                addControl(app);
            }
        }
    };

    /**
     * Returns true on each path that finishes, restarts or blocks the screen before any layout is
     * set, and false only after the layout and package listener are ready.
     */
    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        Dbg.print("工作模式", Config.workingMode);
        // When another MainActivity is alive, this instance removes its own task and brings the
        // existing one forward instead of building a second screen.
        MainActivity activity = findSelf();
        if (activity != null) {
            Dbg.print("已存在自己，激活它");
            // The application context is taken first because this activity is finished on the next
            // line but a context is still needed to move the other instance to the front.
            Context context = getApplicationContext();
            finishAndRemoveTask();
            ActivityUtils.moveToFront(context, activity);
            return true;
        }

        // With hide-from-recents enabled, a launch without the exclude flag restarts itself with
        // it; the relaunched intent then carries the flag, so this branch is not taken a second
        // time.
        if (Config.hideOnRecentTask && !isExcludeFromRecents()) {
            restartMe(true);
            return true;
        }

        setStatusBarColor(Color.TRANSPARENT);

        LogHelper.d(TAG, "onCreated");

        // On a failed signature check only a dialog is shown; setCanceledOnTouchOutside(false)
        // keeps outside taps from closing it, and any dismissal finishes the activity.
        if (!SafeManager.isSignatureOk(this)) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title)
                    .setMessage("请从官方渠道下载本应用")
                    .setPositiveButton("确定", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return true;
        }

        setContentView(R.layout.activity_main);

        mPackageStateManager = new PackageStateManager(this);
        // The manager is configured here but not started; updateControlUI starts it once the
        // control list exists, so package events cannot reach empty lists.
        mPackageStateManager.setAllowPackageChanged(false);
        mPackageStateManager.setOnPackageChangedListener(this);

        return false;
    }

    /**
     * Scans the globally tracked activities, skipping this instance, and returns the first other
     * MainActivity or null.
     */
    private MainActivity findSelf() {
        for (Activity activity : GlobalHelper.getActivities()) {
            if (activity == this) {
                continue;
            }
            if (activity instanceof MainActivity) {
                return ((MainActivity) activity);
            }
        }
        return null;
    }

    /**
     * Finishes and removes the current task, then starts a new task for this screen; exclude adds
     * FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS so the new task stays out of the recents list.
     */
    private void restartMe(boolean exclude) {
        Dbg.print("重启自己", exclude);

        finishAndRemoveTask();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (exclude) {
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        startActivity(intent);
    }

    /**
     * Binds the views, sets click and text listeners and applies the saved window mode and
     * transparency before any data is loaded.
     */
    @Override
    protected void initView() {
        mMainView = $(R.id.mMainView);
        mAppFrameView = $(R.id.mAppFrameView);
        mHomeDividerView = $(R.id.mHomeDividerView);
        mControlScrollView = $(R.id.mControlScrollView);
        mControlProgressBar = $(R.id.mControlProgressBar);
        mListView = $(R.id.mListView);
        mDrawerLayout = $(R.id.mDrawerLayout);
        mTabLayout = $(R.id.mTabLayout);
        mViewPager = $(R.id.mViewPager);
        mSearchBar = $(R.id.mSearchBar);
        mSearchEdit = $(R.id.mSearchEdit);
        mAppProgressBar = $(R.id.mAppProgressBar);
        mBoxLayout = $(R.id.mBoxLayout);
        mStatusView = $(R.id.mStatusView);
        mStatusTextView = $(R.id.mStatusTextView);
        mBottomView = $(R.id.mBottomView);

        // Registers this activity as the click listener for each control; callViewClick's switch
        // then handles them by view id.
        $(R.id.mAppPickButton).setOnClickListener(this);
        $(R.id.mFreezeAllButton).setOnClickListener(this);
        $(R.id.mAppMenuButton).setOnClickListener(this);
        $(R.id.mSearchButton).setOnClickListener(this);
        $(R.id.mCancelButton).setOnClickListener(this);
        $(R.id.mClearView).setOnClickListener(this);
        $(R.id.mTitleView).setOnClickListener(this);
        $(R.id.mHomeButton).setOnClickListener(this);
        $(R.id.mExitSortButton).setOnClickListener(this);

        // 禁止滑动打开抽屉菜单
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // A tap on the outer main view sends the task to the back, as the mMainView case of
        // callViewClick shows.
        mMainView.setOnClickListener(this);
        mSearchEdit.addTextChangedListener(this);
        mBoxLayout.setOnModeChangeListener(this);

        updateWindowMode();
        updateWindowTransparent();

        // Keeps the list's minimum height equal to the scroll view's height through onSizeChanged.
        mControlScrollView.setOnSizeChangeListener(this);
    }

    /**
     * homeWindowMode 0 gives a resizable window, 1 a fixed window and any other value full screen;
     * the two-thirds setting is refreshed on every call.
     */
    private void updateWindowMode() {
        mBoxLayout.setTwoThirdsScreen(GrayBoxManager.isTwoThirdsScreen());
        if (Config.homeWindowMode == 0) {
            mBoxLayout.setFullScreen(false);
            mBoxLayout.setResize(true);
        } else {
            mBoxLayout.setResize(false);
            if (Config.homeWindowMode == 1) {
                mBoxLayout.setFullScreen(false);
            } else { // full screen
                mBoxLayout.setFullScreen(true);
            }
        }
    }

    /**
     * Only the app-pick button is gated: while advanced keyguard is available and locked, the
     * drawer opens after the password check succeeds, and every other view goes straight to
     * callViewClick.
     */
    @Override
    public void viewClick(View v) {
        if (v.getId() == R.id.mAppPickButton) {
            if (mKeyguardHelper.canAdvancedKeyguard() && mKeyguardHelper.isKeyguardLocked()) {
                mKeyguardHelper.startAuthentication(this, new KeyguardHelper.OnPasswordCheckListener() {
                    @Override
                    public void onPasswordOk() {
                        callViewClick(v);
                    }
                });
                return;
            }
        }
        callViewClick(v);
    }

    /**
     * Builds a prompt that accepts strong biometrics only; an error is just logged, while a failed
     * match cancels the prompt and opens PasswordActivity.
     */
    private void showBiometricPrompt() {
        biometricPrompt = new BiometricPrompt(this, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Dbg.print(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Dbg.print("ok");
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Dbg.print("认证失败");
                biometricPrompt.cancelAuthentication();
                go(PasswordActivity.class);
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setSubtitle("请进行指纹认证")
                .setNegativeButtonText("取消")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    BiometricPrompt biometricPrompt;

    /**
     * Dispatches view clicks by id; the popup menus change Config values directly and then
     * refilter or resort the picker.
     */
    private void callViewClick(View v) {
        switch (v.getId()) {
            case R.id.mAppMenuButton: {
                PopupMenu menu = UIUtils.makePopupMenu(this, R.menu.app, v,
                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.mi_show_launcher_app:
                                        // The two filter toggles only flip the flag and refilter
                                        // the fragments; the lists are not resorted.
                                        Config.showLaunchAppOnly = !Config.showLaunchAppOnly;
                                        refreshApps();
                                        break;
                                    case R.id.mi_show_selected_app:
                                        Config.showGrayBoxAppOnly = !Config.showGrayBoxAppOnly;
                                        refreshApps();
                                        break;
                                    case R.id.mi_sort_name:
                                        // Each sort choice stores the type, resorts every table
                                        // list in place with mAppComparator and then has the
                                        // fragments refresh.
                                        Config.appSortType = 1;
                                        sortApps();
                                        refreshApps();
                                        break;
                                    case R.id.mi_sort_time:
                                        Config.appSortType = 2;
                                        sortApps();
                                        refreshApps();
                                        break;
                                    case R.id.mi_sort_select:
                                        Config.appSortType = 3;
                                        sortApps();
                                        refreshApps();
                                        break;
                                }
                                return false;
                            }
                        });
                // Checks the menu entry of the current sort type before showing, so the menu
                // reflects Config.appSortType.
                if (Config.appSortType == 1) {
                    menu.getMenu().findItem(R.id.mi_sort_name).setChecked(true);
                } else if (Config.appSortType == 2) {
                    menu.getMenu().findItem(R.id.mi_sort_time).setChecked(true);
                } else if (Config.appSortType == 3) {
                    menu.getMenu().findItem(R.id.mi_sort_select).setChecked(true);
                }
                menu.getMenu().findItem(R.id.mi_show_launcher_app)
                        .setChecked(Config.showLaunchAppOnly);
                menu.getMenu().findItem(R.id.mi_show_selected_app)
                        .setChecked(Config.showGrayBoxAppOnly);
                menu.show();
            }
            break;
            case R.id.mAppPickButton:
                mDrawerLayout.openDrawer(GravityCompat.END);
                break;
            case R.id.mCancelButton:
                cancelSearch();
                break;
            case R.id.mClearView:
                mSearchEdit.setText(null);
                break;
            case R.id.mFreezeAllButton:
                // The task is sent to the back before freezing, so the screen is already hidden
                // while freezeAll runs.
                hideSelf();
                freezeAll();
                break;
            case R.id.mSearchButton:
                // Shows the search bar, focuses the field and opens the keyboard; each text change
                // then refreshes the fragments through afterTextChanged.
                mSearchBar.setVisibility(View.VISIBLE);
                mSearchEdit.requestFocus();
                UIUtils.showInputKeyboard(getThis(), mSearchEdit);
                mSearchMode = true;
                break;
            case R.id.mHomeButton: {
                PopupMenu menu = UIUtils.makePopupMenu(this, R.menu.main, v,
                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The VIP and control-settings entries need the keyguard password
                                // while advanced keyguard is available and locked; the action runs
                                // only after the check passes.
                                if ((item.getItemId() == R.id.mi_vip || item.getItemId() == R.id.mi_control)
                                        && mKeyguardHelper.canAdvancedKeyguard() && mKeyguardHelper.isKeyguardLocked()) {
                                    mKeyguardHelper.startAuthentication(me, new KeyguardHelper.OnPasswordCheckListener() {
                                        @Override
                                        public void onPasswordOk() {
                                            callMainMenuClick(item.getItemId());
                                        }
                                    });
                                } else {
                                    callMainMenuClick(item.getItemId());
                                }
                                return false;
                            }
                        });
                // The register entry's title switches between the licensed and unlicensed strings
                // based on LicenseManager.
                MenuItem itemPlusVip = menu.getMenu().findItem(R.id.mi_register);
                if (LicenseManager.getInstance().isLicense()) {
                    itemPlusVip.setTitle(R.string.vip_title_yes);
                } else {
                    itemPlusVip.setTitle(R.string.vip_title_no);
                }
                menu.show();
            }
            break;
            case R.id.mExitSortButton:
                setSortMode(false);
                break;
            case R.id.mMainView:
                hideSelf();
                break;
        }
    }

    /**
     * Maps main-menu item ids to screens or bulk actions; settings and VIP settings are started
     * for a result so onActivityResult can apply their changes.
     */
    private void callMainMenuClick(final int id) {
        switch (id) {
            case R.id.mi_settings:
                go(SettingsActivity.class, REQUEST_SETTINGS);
                break;
            case R.id.mi_sort:
                showToast("请拖动图标进行排序");
                setSortMode(true);
                break;
            case R.id.mi_freeze_all:
                freezeAll();
                break;
            case R.id.mi_unfreeze_all:
                unfreezeAll();
                break;
            case R.id.mi_password:
                go(PasswordActivity.class);
                break;
            case R.id.mi_control:
                go(ControlSettingsActivity.class);
                break;
            case R.id.mi_advanced:
                go(RestrictionActivity.class);
                break;
            case R.id.mi_vip: // plus vip
                go(VipSettingsActivity.class, REQUEST_VIP_SETTINGS);
                break;
            case R.id.mi_register: // vip register
                go(LicenseActivity.class);
        }
    }

    /**
     * Sort mode enables long-press drag in the grid and turns off the box layout's own drag, shows
     * the bottom exit bar, and resets the list's minimum height to the scroll view height.
     */
    private void setSortMode(boolean enable) {
        if (mItemTouchCallback != null) {
            mItemTouchCallback.setLongPressDragEnabled(enable);
        }
        mBoxLayout.setDragEnabled(!enable);
        if (enable) {
            mBottomView.setVisibility(View.VISIBLE);
        } else {
            mBottomView.setVisibility(View.GONE);
        }
        mListView.setMinimumHeight(mControlScrollView.getHeight());
    }

    private void unfreezeAll() {
        mSafeManager.unfreezeAll(this);
    }

    /**
     * SafeManager returns the packages it froze; only those found in mSourceApps get their flag
     * set, and nothing is redrawn when the list is null or empty.
     */
    private void freezeAll() {
        List<String> freeze = mSafeManager.freezeAll(this, false);
        if (freeze != null && freeze.size() > 0) {
            for (String packageName : freeze) {
                App app = mSourceApps.get(packageName);
                if (app != null) {
                    app.isFreeze = true;
                }
            }
            refreshAllUI();
        }
    }

    /**
     * Linear search of the grid list by package name; returns null when no control app matches.
     */
    private App findControlApp(String packageName) {
        for (App app : getControlApps()) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Clearing the text fires afterTextChanged, so the fragments refresh back to the unfiltered
     * list.
     */
    private void cancelSearch() {
        mSearchBar.setVisibility(View.GONE);
        mSearchEdit.setText(null);
        mSearchMode = false;
        UIUtils.closeKeyboard(mSearchEdit);
    }

    /**
     * Trimmed search text, readable by other code that filters apps.
     */
    public String getSearchContent() {
        return mSearchEdit.getText().toString().trim();
    }

    /**
     * Asks every picker fragment to rebuild its view; does nothing before the fragments exist.
     */
    private void refreshApps() {
        for (AppFragment fragment : mFragments) {
            fragment.refresh();
        }
    }

    /**
     * Sorts each table list in place, so later refreshes show the new order without rebuilding the
     * table.
     */
    private void sortApps() {
        for (List<App> list : mAppTable.values()) {
            Collections.sort(list, mAppComparator);
        }
    }

    /**
     * Without manager rights the screen closes and AuthorityActivity opens; otherwise the
     * SafeManager instance is refreshed and the Shizuku or standard init path is chosen.
     */
    @Override
    protected void initData(Context context) {
        Dbg.print("adminModeEnabled", Config.adminModeEnabled);

        if (mSafeManager.canManager()) {
            // mSafeManager is reassigned after the update so the instanceof test below sees the
            // refreshed instance.
            SafeManager.updateInstance(); // 更新实例
            mSafeManager = SafeManager.getInstance();
            if (mSafeManager instanceof ShizukuManager) {
                initForShizuku();
            } else {
                init();
            }
        } else {
            finish();
            go(AuthorityActivity.class);
        }
    }

    /**
     * If the device identifier can already be read, init runs at once and the shell callback only
     * refreshes permissions; otherwise init waits until the shell service reports in, whatever its
     * success value.
     */
    private void initForShizuku() {
        if (PermissionUtils.canReadDeviceIdentifier(this)) {
            mSafeManager.setOnShellServiceListener(new OnShellServiceListener() {
                @Override
                public void onShellInitialize(SafeManager safeManager, boolean success) {
                    Dbg.print("onShellInitialize", success);
                    mSafeManager.initPermissions(me); // 更新权限
                }
            });
            mSafeManager.initShellService(me);
            init();
        } else {
            mSafeManager.setOnShellServiceListener(new OnShellServiceListener() {
                @Override
                public void onShellInitialize(SafeManager safeManager, boolean success) {
                    Dbg.print("onShellInitialize", success);
                    init();
                }
            });
            mSafeManager.initShellService(me);
        }
    }

    /**
     * Device data is logged when a device id exists and the read-apps check follows; without an id
     * the screen closes and InitDeviceActivity opens.
     */
    private void init() {
        Dbg.print("init");
        mSafeManager.init(getApplicationContext());
        if (mSafeManager.hasDeviceId()) {
            Dbg.print("deviceId=" + mSafeManager.getDeviceId());
            Dbg.print("serial=" + mSafeManager.getSerial());
            Dbg.print("imei=" + DeviceUtils.getImei());
            Dbg.print("mac=" + mSafeManager.getDeviceMac());
            initMainEntry();
        } else {
            initDevice();
        }
    }

    /**
     * Loads data when apps can be read; otherwise the permission request continues in
     * onPermissionsGranted or onPermissionsDenied.
     */
    private void initMainEntry() {
        if (PermissionUtils.canReadApps(this)) {
            initGlobalData();
        } else {
            initPermissions();
        }
    }

    private void initPermissions() {
        PermissionUtils.requestReadApps(this, REQUEST_PERMISSION_READ_APPS);
    }

    private void initDevice() {
        finish();
        go(InitDeviceActivity.class);
    }

    /**
     * Shows progress bars and hides the lists, then does the loading off the main thread;
     * runOnUiThread posts from one thread run in order, so the grid is built before the picker.
     */
    private void initGlobalData() {
        mControlScrollView.setVisibility(View.INVISIBLE);
        mControlProgressBar.setVisibility(View.VISIBLE);
        mAppProgressBar.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.GONE);

        new Thread() {
            @Override
            public void run() {
                super.run();

                // Locking on the class object serialises loads started by two calls or two
                // instances, so they cannot interleave clearing and filling the shared
                // collections.
                synchronized (MainActivity.class) {

                    initControlApps();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateControlUI();
                        }
                    });

                    // Fills mSourceApps with the remaining apps after the control apps are already
                    // in it; this is the slow step the grid does not wait for.
                    AppManager.updateSourceApps(me, mSourceApps);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            updatePickerUI();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Resets mControlApps and mSourceApps from SafeManager's saved control packages; a null list
     * leaves both empty.
     */
    private void initControlApps() {
        Dbg.print("initControlApps");

        List<App> list = AppManager.getAppListFrom(mSafeManager.getControlApps());
        mControlApps.clear();
        mSourceApps.clear();
        if (list != null) {
            mControlApps.addAll(list);
            for (App app : list) {
                mSourceApps.put(app.packageName, app);
            }
        }

        // Rebuilds the table with one empty list per tab so initAppTable can add to keys 0 and 1
        // without null checks.
        mAppTable.clear();
        for (int i = 0; i < TYPE_COUNT; i++) {
            mAppTable.put(i, new ArrayList<App>());
        }
    }

    /**
     * Builds the grid and its drag helper, starts the services that the current settings require,
     * then starts package tracking and receivers and checks the shell service.
     */
    private void updateControlUI() {
        Dbg.print("updateControlUI start");
        mControlScrollView.setVisibility(View.VISIBLE);
        mControlProgressBar.setVisibility(View.INVISIBLE);

        mControlAppAdapter = new ControlAppAdapter(this, mControlApps);
        mListView.setGridMode(true);
        // Cells are 80 dp wide on a mobile device and 160 dp otherwise, converted to pixels.
        mListView.setGridWidth(UIUtils.dip2px(
                DeviceUtils.isMobileDevice() ? 80.0f : 160.0f));
        mListView.setAdapter(mControlAppAdapter);
        mControlAppAdapter.setOnAppClickListener(this);
        mControlAppAdapter.setOnAppLongClickListener(this);
        // The drag callback is created with long-press drag in its default state; setSortMode
        // switches it on and off, and onSortFinish saves the result.
        mItemTouchCallback = new MyItemTouchHelperCallback(this, mControlAppAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mListView);
        mItemTouchCallback.setOnItemSortListener(this);

        // The freeze service starts only when GrayBoxManager decides the current control list
        // needs auto freezing.
        if (GrayBoxManager.shouldAutoFreeze(mControlApps)) {
            GrayBoxManager.startGrayBoxService(getApplicationContext());
        }

        if (GrayBoxManager.isAutoAddToBox()) {
            initBoxListener();
            GrayBoxManager.startPackageService(getApplicationContext());
        }

        if(GrayBoxManager.isNeedControlMode()) {
            GrayBoxManager.startControlModeService(getApplicationContext());
        }

        // From here onAppToFront may schedule the shell-status check.
        mAppInited = true;

        mPackageStateManager.start();
        initScreenListener();
        initCommonReceiver();

        updateShellServerStatus();

        Dbg.print("updateControlUI end");
    }

    /**
     * Runs after mSourceApps is full: hides the picker progress bar, adds the tabs and fills the
     * table and fragments.
     */
    private void updatePickerUI() {
        mAppProgressBar.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);

        initTabLayout();
        initAppTable();
    }

    /**
     * 屏幕锁监听
     */
    public void initScreenListener() {
        // Without a keyguard password there is nothing to relock, so no screen receiver is
        // registered.
        if (!mKeyguardHelper.hasPassword()) {
            return;
        }
        Dbg.print("打开屏幕监听");
        if (!mScreenReceiverEnabled) {
            mScreenReceiverEnabled = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);

            registerReceiver(mScreenReceiver, intentFilter);
        }
    }

    /**
     * 统一广播监听
     */
    private void initCommonReceiver() {
        // Registers through ContextHelper rather than directly; the enabled flag makes a repeat
        // call a no-op.
        if (mCommonReceiverEnabled) {
            return;
        }
        mCommonReceiverEnabled = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionID.ACTION_FREEZE_APPS);
        ContextHelper.registerReceiver(this, intentFilter, mCommonReceiver);
    }

    private void releaseCommonReceiver() {
        if (!mCommonReceiverEnabled) {
            return;
        }
        mCommonReceiverEnabled = false;

        unregisterReceiver(mCommonReceiver);
    }

    /**
     * Listens for add-to-box broadcasts so mBoxReceiver can add apps to the grid; called only when
     * auto-add is enabled.
     */
    public void initBoxListener() {
        if (mBoxReceiverEnabled) {
            return;
        }
        mBoxReceiverEnabled = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionID.ACTION_ADD_BOX);
        ContextHelper.registerReceiver(this, intentFilter, mBoxReceiver);
    }

    public void releaseBoxListener() {
        if (!mBoxReceiverEnabled) {
            return;
        }
        mBoxReceiverEnabled = false;

        unregisterReceiver(mBoxReceiver);
    }

    /**
     * Adds one tab per title, index 0 user and 1 system; setupWithViewPager in initAppPicker later
     * ties them to the pages.
     */
    private void initTabLayout() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            mTabLayout.addTab(mTabLayout.newTab().setText(mTitles.get(i)));
        }
    }

    /**
     * Creates one AppFragment per tab with its index, keeps all pages alive offscreen, and links
     * the pager to the tab layout.
     */
    private void initAppPicker() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            AppFragment fragment = BaseFragment.newInstance(AppFragment.class, i);
            mFragments.add(fragment);
        }
        mViewPager.setOffscreenPageLimit(mFragments.size());

        mPageAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), mFragments, mTitles);

        mViewPager.setAdapter(mPageAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Shared live table, not a copy; callers see the sorted lists that sortApps changes in place.
     */
    public Hashtable<Integer, List<App>> getAppTable() {
        return mAppTable;
    }

    public List<App> getControlApps() {
        return mControlApps;
    }

    /**
     * Splits every known app by isSystemApp into key 1 or key 0, sorts both lists and only then
     * creates the fragments, so they start with sorted data.
     */
    private void initAppTable() {
        for (App app : mSourceApps.values()) {
            if (app.isSystemApp) {
                mAppTable.get(1).add(app);
            } else {
                mAppTable.get(0).add(app);
            }
        }
        sortApps();
        initAppPicker();
    }

    /**
     * Matches by App.equals over the grid list, so the result depends on how App defines equality.
     */
    public boolean hasControlApp(App app) {
        for (App fApp : mControlApps) {
            if (fApp.equals(app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back closes the drawer first, then leaves sort mode; only after that does it hide the task
     * when background caching is on, or fall back to the default back action.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        if (mItemTouchCallback != null && mItemTouchCallback.isLongPressDragEnabled()) { // 排序模式
            setSortMode(false);
            return;
        }
        if (Config.backgroundCache) {
            hideSelf();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Redraws the whole grid; the adapter must already exist, which is true only after
     * updateControlUI.
     */
    public void refreshUI() {
        mControlAppAdapter.notifyDataSetChanged();
    }

    /**
     * A frozen app is unfrozen, redrawn and then launched, and the freeze service is told; if
     * unfreezing fails nothing launches.
     */
    @Override
    public void onAppClick(View view, final int position, App app) {
        if (SafeManager.isPackageFreeze(app.packageName)) {
            if (mSafeManager.freezePackage(app.packageName, false)) {
                app.setFreeze(false);
                refreshItem(position);
                ApplicationTk.start(this, app.packageName);
                GrayBoxManager.updateFreezeService(this, true);
            }
        } else {
            ApplicationTk.start(this, app.packageName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onAppToFront(BaseActivity topActivity) {
        super.onAppToFront(topActivity);
        if (!mAppInited) {
            return;
        }

        // Waits 100 ms before checking the shell service; the delayed task also skips the check
        // unless the window has focus.
        MainApp.runDelayTask(100, mDelayUpdateShellStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes a pending check so it cannot run while the screen is paused.
        MainApp.remove(mDelayUpdateShellStatus);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Dbg.print("hasFocus", hasFocus);
        mWindowHasFocus = hasFocus;
    }

    private final Runnable mDelayUpdateShellStatus = new Runnable() {
        @Override
        public void run() {
            if (mWindowHasFocus) {
                updateShellServerStatus();
            }
        }
    };

    /**
     * Shizuku mode walks through installed, enabled, permission granted and binder alive, showing
     * one dialog for the first failing step; ADB mode sends a heartbeat on the executor instead.
     */
    private void updateShellServerStatus() {
        if (GrayBoxManager.isShizukuMode()) {
            // Alerts are skipped when disabled in settings or after the user picked the
            // no-more-tips button in this session.
            if (!Config.alertShellFailure || mCloseShellModeAlert) {
                return;
            }
            if (GrayBoxManager.isShizukuInstalled()) {
                // Checks that this package is installed and fully enabled; a disabled one gets the
                // restore dialog below.
                if (GrayBoxManager.isPackageFullEnabled("moe.shizuku.privileged.api")) {
                    if (GrayBoxManager.hasShizukuPermission()) {
                        // Permission is granted but the binder does not answer, so the dialog asks
                        // the user to open the Shizuku service.
                        if (!ShizukuManager.isPingBinder()) {
                            GrayBoxManager.showOpenShizukuDialog(
                                    me, true,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mCloseShellModeAlert = true;
                                        }
                                    },
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    });
                        }
                    } else {
                        // Older Shizuku servers cannot show an in-app permission request, so the
                        // user is told to grant it in the Shizuku app.
                        if (Shizuku.isPreV11()) {
                            DialogUtils.show(me, "Shizuku 权限未开启，请手动到 Shizuku App 开启", R.string.this_no_tip, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCloseShellModeAlert = true;
                                }
                            });
                        } else {
                            // The listener is added before the request so the reply cannot be
                            // missed; it removes itself when the result arrives.
                            Shizuku.addRequestPermissionResultListener(onRequestPermissionResultListener);
                            // When the request cannot be made, the open-Shizuku dialog is shown
                            // instead.
                            if (!ShizukuManager.requestPermission(REQUEST_SHIZUKU)) {
                                GrayBoxManager.showOpenShizukuDialog(
                                        me, true,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mCloseShellModeAlert = true;
                                            }
                                        },
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                            }
                                        });
                            }
                        }
                    }
                } else {
                    DialogUtils.show(this, "Shizuku App 已禁用，请先恢复", R.string.this_no_tip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCloseShellModeAlert = true;
                        }
                    });
                }
            } else {
                GrayBoxManager.showDownloadShizukuDialog(this);
            }
        } else if (GrayBoxManager.isAdbMode()) {
            // With alerts off, any running heartbeat executor is shut down so no further checks
            // run.
            if (!Config.alertShellFailure || mCloseShellModeAlert) {
                releaseAdbCheckThread();
                return;
            }
            // The executor may be null if it could not be created, in which case no heartbeat is
            // sent.
            ExecutorService adbCheckThread = getAdbCheckThread();
            if (adbCheckThread != null) {
                adbCheckThread.execute(mShellServerHeart);
            }
        }
    }

    /**
     * shutdownNow interrupts a running heartbeat and drops queued ones; nulling the field lets
     * getAdbCheckThread create a fresh executor later.
     */
    private void releaseAdbCheckThread() {
        if (mAdbCheckThread != null) {
            mAdbCheckThread.shutdownNow();
            mAdbCheckThread = null;
        }
    }

    /**
     * Removes itself on the first result; a grant with no live binder shows the open dialog, and a
     * refusal shows a toast.
     */
    private final Shizuku.OnRequestPermissionResultListener onRequestPermissionResultListener = new Shizuku.OnRequestPermissionResultListener() {
        @Override
        public void onRequestPermissionResult(int requestCode, int grantResult) {
            Shizuku.removeRequestPermissionResultListener(this);
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                if (!ShizukuManager.isPingBinder()) {
                    GrayBoxManager.showOpenShizukuDialog(me);
                }
            } else {
                showToast("授权失败");
            }
        }
    };

    /**
     * Redraws only the one grid cell at position.
     */
    private void refreshItem(int position) {
        mControlAppAdapter.notifyItemRangeChanged(position, 1);
    }

    /**
     * Every release call below checks its own flag or null field, so teardown works even when
     * startup stopped before those parts were set up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogHelper.d(TAG, "onDestroy");

        if (GrayBoxManager.isShizukuMode()) {
            Shizuku.removeRequestPermissionResultListener(onRequestPermissionResultListener);
        }

        releaseAdbCheckThread();
        releaseCommonReceiver();
        releaseScreenListener();
        releaseBoxListener();

        if (mPackageStateManager != null) {
            mPackageStateManager.stop();
        }
    }

    /**
     * 关闭屏幕监听
     */
    public void releaseScreenListener() {
        Dbg.print("关闭屏幕监听");
        if (mScreenReceiverEnabled) {
            mScreenReceiverEnabled = false;
            unregisterReceiver(mScreenReceiver);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Each edit, including clearing the field, refreshes all picker fragments.
     */
    @Override
    public void afterTextChanged(Editable s) {
        refreshApps();
    }

    /**
     * Keeps mSourceApps, the grid and the fragments in step with package removals, updates, state
     * changes and installs; packages not in mSourceApps are ignored except for installs.
     */
    @Override
    public void onPackageChanged(String action, String packageName, Intent intent) {
        Dbg.print("应用状态改变：", action, packageName);
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Dbg.print("卸载应用", packageName);
            App app = mSourceApps.get(packageName);
            if (app != null) {
                // The removed package is also taken out of SafeManager's control list, the grid
                // list and every fragment.
                mSourceApps.remove(app.packageName); // 程序列表更新
                mSafeManager.removeControlApp(this, packageName);
                mControlApps.remove(app);
                refreshUI();

                for (AppFragment f : mFragments) {
                    f.removeApp(app);
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)
                || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            // A replaced package gets a fresh App object, while a changed one keeps its object and
            // only rereads its state flags.
            boolean needUpdate = action.equals(Intent.ACTION_PACKAGE_REPLACED);
            App app = mSourceApps.get(packageName);
            if (app != null) {
                Dbg.print("替换应用", packageName);
                if (needUpdate) {
                    App newApp = AppManager.makeApp(packageName);
                    if (newApp != null) {
                        mSourceApps.put(app.packageName, newApp); // 程序列表更新
                        // The new App takes the old one's index in the grid so its position is
                        // kept; apps not in the grid are only swapped in the map and fragments.
                        int index = mControlApps.indexOf(app);
                        if (index != -1) {
                            mControlApps.set(index, newApp);
                        }
                        refreshUI();
                        for (AppFragment f : mFragments) {
                            f.updateApp(app, newApp);
                        }
                    }
                } else {
                    // An app counts as frozen if it is suspended, hidden or disabled; for example
                    // a hidden app that is neither suspended nor disabled still has isFreeze true.
                    app.isSuspended = AppManager.isPackageSuspend(app.packageName);
                    app.isHidden = AppManager.isPackageHidden(app.packageName);
                    app.isDisabled = AppManager.isPackageDisabled(app.packageName);
                    app.isFreeze = app.isSuspended || app.isHidden || app.isDisabled;
                    refreshAllUI();
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // A new package goes to fragment 1 if it is a system app, otherwise to fragment 0,
            // matching the table keys. An ADDED event for a known package is treated as a state
            // update. makeApp returning null ignores the event. Before the picker fragments exist,
            // initAppTable takes the new app from mSourceApps.
            App app = mSourceApps.get(packageName);
            if (app == null) {
                Dbg.print("添加应用", packageName);
                App newApp = AppManager.makeApp(packageName);
                if (newApp == null) {
                    return;
                }
                mSourceApps.put(packageName, newApp);
                if (mFragments.isEmpty()) {
                    return;
                }
                if (newApp.isSystemApp) {
                    mFragments.get(1).addApp(newApp);
                } else {
                    mFragments.get(0).addApp(newApp);
                }
            } else {
                Dbg.print("更新应用", packageName);
                app.isSuspended = AppManager.isPackageSuspend(app.packageName);
                app.isHidden = SafeManager.isPackageHidden(app.packageName);
                app.isDisabled = AppManager.isPackageDisabled(app.packageName);
                app.isFreeze = app.isSuspended || app.isHidden || app.isDisabled;
                refreshAllUI();
            }
        }
    }

    /**
     * Redraws the grid and then every picker fragment.
     */
    private void refreshAllUI() {
        refreshUI();
        refreshPickerUI();
    }

    private void refreshPickerUI() {
        for (AppFragment fragment : mFragments) {
            fragment.refreshUI();
        }
    }

    /**
     * Ignored in sort mode, since the long press then starts a drag; otherwise the control dialog
     * opens, behind the keyguard password when that is locked.
     */
    @Override
    public void onAppLongClick(View view, int position, App app) {
        if (mItemTouchCallback != null && mItemTouchCallback.isLongPressDragEnabled()) { // 排序模式
            return;
        }

        if (mKeyguardHelper.canAdvancedKeyguard() && mKeyguardHelper.isKeyguardLocked()) {
            mKeyguardHelper.startAuthentication(this, new KeyguardHelper.OnPasswordCheckListener() {
                @Override
                public void onPasswordOk() {
                    showAppControlDialog(app, false);
                }
            });
        } else {
            showAppControlDialog(app, false);
        }
    }

    /**
     * forPicker is true when opened from the drawer lists; it decides whether freeze actions warn
     * about core apps first.
     */
    public void showAppControlDialog(final App app, final boolean forPicker) {
        final AppControlDialog dialog = new AppControlDialog(this);
        dialog.setApp(app);
        // Control state and shortcut count are read once when the dialog opens, and the click
        // handlers below use these captured values.
        final boolean control = mSafeManager.isControlApp(app.packageName);
        dialog.setControlApp(control);
        final int shortcutCount = ShortcutHelper.getAppShortcutNumber(me, app.packageName);
        dialog.setShortcutCount(shortcutCount);
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action closes the dialog except shortcut creation, whose follow-up dialog
                // is shown against the clicked view v.
                if (v.getId() != R.id.vg_create_shortcut) {
                    dialog.cancel();
                }
                switch (v.getId()) {
                    case R.id.vg_other: {
                        AppOtherDialog otherDialog = new AppOtherDialog(me);
                        otherDialog.setApp(app);
                        otherDialog.show();
                        break;
                    }
                    case R.id.vg_add_box:
                        // Toggles box membership; removing also undoes a freeze the box applied.
                        if (mSafeManager.isControlApp(app)) {
                            mSafeManager.removeControlApp(me, app.packageName);
                            // UI列表更新
                            removeControl(app);
                            // The frozen state is read before unfreezing, so the freeze service is
                            // updated only when the app was not frozen to begin with.
                            boolean freeze = app.isFreeze;
                            // 取消app预先配置的冻结
                            if (SafeManager.isPackageFreeze(app.packageName)) {
                                if (mSafeManager.freezePackage(app.packageName, false)) {
                                    app.setFreeze(false);
                                }
                            }
                            if (!freeze) {
                                GrayBoxManager.updateFreezeService(me);
                            }
                        } else {
                            // At five or more boxed apps the license alert decides; when it
                            // returns true the app is not added.
                            if (mSafeManager.getBoxAppCount() >= 5) {
                                if (LicenseManager.alertLicense(me, "提示：普通版可以隔离5个应用")) {
                                    return;
                                }
                            }
                            // For a core app checkMustApp only shows a warning and returns true,
                            // and addBox runs later from the callback if the user continues;
                            // otherwise addBox runs at once.
                            if (checkMustApp(app, new OnRequestDisableAppCallback() {
                                @Override
                                public void onRequestDisableApp(boolean confirm) {
                                    addBox(app);
                                }
                            })) {
                                refreshAllUI();
                                return;
                            }
                            addBox(app);
                        }
                        refreshAllUI();
                        break;
                    case R.id.vg_freeze_hide:
                        // The core-app warning applies only when opened from the picker; from the
                        // grid the package is hidden straight away.
                        if (forPicker && checkMustApp(app, new OnRequestDisableAppCallback() {
                            @Override
                            public void onRequestDisableApp(boolean confirm) {
                                if (mSafeManager.hidePackage(app.packageName, true)) {
                                    app.isFreeze = true;
                                    refreshAllUI();
                                    ShortcutHelper.updateAppShortcutIcon(me, app.packageName, true);
                                }
                            }
                        })) {
                            refreshAllUI();
                            return;
                        }
                        if (mSafeManager.hidePackage(app.packageName, true)) {
                            app.isFreeze = true;
                            refreshAllUI();
                            ShortcutHelper.updateAppShortcutIcon(me, app.packageName, true);
                        }
                        break;
                    case R.id.vg_hide:
                        // Control apps toggle between frozen and unfrozen; the service gets true
                        // when unfreezing and null when freezing.
                        if (control) {
                            boolean freeze = !app.isFreeze;
                            if (mSafeManager.freezePackage(app.packageName, freeze)) {
                                app.setFreeze(freeze);
                                refreshAllUI();
                                GrayBoxManager.updateFreezeService(me, !freeze ? true : null);
                            }
                        } else {
                            // For a non-control app this only unfreezes, and the local flag is
                            // cleared only once the system confirms the package is no longer
                            // frozen.
                            mSafeManager.freezePackage(app.packageName, false);
                            if (!SafeManager.isPackageFreeze(app.packageName)) {
                                app.setFreeze(false);
                                refreshPickerUI();
                            }
                        }
                        break;
                    case R.id.vg_freeze_no_hide:
                        if (forPicker && checkMustApp(app, new OnRequestDisableAppCallback() {
                            @Override
                            public void onRequestDisableApp(boolean confirm) {
                                if (mSafeManager.suspendPackage(app.packageName, true)) {
                                    app.isFreeze = true;
                                    refreshAllUI();
                                    ShortcutHelper.updateAppShortcutIcon(me, app.packageName, true);
                                }
                            }
                        })) {
                            refreshAllUI();
                            return;
                        }
                        if (mSafeManager.suspendPackage(app.packageName, true)) {
                            app.isFreeze = true;
                            refreshAllUI();
                            ShortcutHelper.updateAppShortcutIcon(me, app.packageName, true);
                        }
                        break;
                    case R.id.vg_suspend:
                        // The new suspend state is the opposite of the system's current state, not
                        // of the cached flag.
                        boolean suspend = !AppManager.isPackageSuspend(app.packageName);
                        if (mSafeManager.suspendPackage(app.packageName, suspend)) {
                            app.isSuspended = suspend;
                            refreshAllUI();
                        }
                        break;
                    case R.id.vg_uninstall:
                        // With manager rights the uninstall block and control-disabled state are
                        // cleared before deleting, after a confirmation dialog; without them the
                        // regular uninstall flow is started.
                        if (mSafeManager.canManager()) {
                            new AlertDialog.Builder(me).setIcon(app.icon).setTitle(app.name)
                                    .setMessage("确定卸载该应用？")
                                    .setPositiveButton("卸载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mSafeManager.isUninstallBlocked(app.packageName)) {
                                                mSafeManager.setUninstallBlocked(app.packageName, false);
                                            }
                                            if (mSafeManager.isPackageControlDisabled(app.packageName)) {
                                                mSafeManager.setControlDisabledPackage(app.packageName, false);
                                            }
                                            mSafeManager.deletePackage(app.packageName);
                                        }
                                    }).setNegativeButton(R.string.cancel, null).create().show();
                        } else {
                            AppManager.uninstallApp(me, app.packageName);
                        }
                        break;
                    case R.id.vg_start:
                        // Unfreezes first when needed; the launch is attempted even if unfreezing
                        // fails.
                        if (SafeManager.isPackageFreeze(app.packageName)) {
                            if (mSafeManager.freezePackage(app.packageName, false)) {
                                app.setFreeze(false);
                                refreshAllUI();
                                if (control) {
                                    GrayBoxManager.updateFreezeService(me, true);
                                }
                            }
                        }
                        ApplicationTk.start(me, app.packageName);
                        break;
                    case R.id.vg_view_detail: // 应用详情
                        // A hidden package has no viewable details, so a message is shown instead
                        // of the settings page.
                        if (AppManager.isPackageHidden(app.packageName)) {
                            DialogUtils.show(me, "该应用已隐藏，无法查看应用详情");
                            return;
                        }
                        PermissionUtils.goAppSettings(me, app.packageName);
                        break;
                    case R.id.vg_permission:
                        Intent intent = new Intent(me, PermissionPolicyActivity.class);
                        intent.putExtra("packageName", app.packageName);
                        startActivity(intent);
                        break;
                    case R.id.vg_create_shortcut: {
                        // Hidden apps cannot get shortcuts; with no app-defined shortcuts a
                        // default one is created directly, otherwise a chooser offers those
                        // shortcuts or the default.
                        if (AppManager.isPackageHidden(app.packageName)) {
                            showToast("应用已隐藏，请先恢复");
                            return;
                        }
                        if (shortcutCount == 0) {
                            if (!ShortcutHelper.createAppShortcut(me, app.packageName)) {
                                alertOpenShortcutPermission();
                            }
                        } else {
                            AppShortcutDialog shortcutDialog = new AppShortcutDialog(me);
                            shortcutDialog.setPackageName(app.packageName);
                            shortcutDialog.setName(app.name);
                            shortcutDialog.setOnCreateShortcutListener(new AppShortcutDialog.OnCreateShortcutListener() {
                                @Override
                                public void onCreateShortcut(String packageName, AppShortcut shortcut) {
                                    if (!ShortcutHelper.createAppShortcut(me, app.packageName, shortcut)) {
                                        alertOpenShortcutPermission();
                                    }
                                }

                                @Override
                                public void onCreateDefault(String packageName) {
                                    if (!ShortcutHelper.createAppShortcut(me, app.packageName)) {
                                        alertOpenShortcutPermission();
                                    }
                                }
                            });
                            shortcutDialog.show(v);
                        }
                        break;
                    }
                    case R.id.vg_force_stop:
                        mSafeManager.forceStopPackage(app.packageName);
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Shown whenever shortcut creation fails; the positive button opens this app's settings page
     * so the permission can be turned on.
     */
    private void alertOpenShortcutPermission() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("未开启【创建桌面快捷方式】权限")
                .setPositiveButton(R.string.go_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.goAppSettings(me);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Records the package as controlled, adds it to the grid, then freezes it; a launcher app also
     * gets a shortcut when auto-create is enabled.
     */
    public void addBox(App app) {
        mSafeManager.addControlApp(me, app.packageName);
        addControl(app);
        if (mSafeManager.freezePackage(app.packageName, true)) {
            app.setFreeze(true);
        }

        if (Config.autoCreateAppShortcut && app.isLauncher) {
            if (!ShortcutHelper.createAppShortcut(this, app.packageName)) {
                showToast("创建快捷方式失败，请到设置开启权限");
            }
        }
    }

    /**
     * Adds only when the grid list does not already contain an equal App, so repeated broadcasts
     * cannot duplicate a cell.
     */
    public void addControl(App app) {
        Dbg.print("addControl", app.packageName);
        if (!getControlApps().contains(app)) {
            getControlApps().add(app);
            refreshUI();
        }
    }

    /**
     * Removal uses App.equals, and the grid is redrawn whether or not anything was removed.
     */
    public void removeControl(App app) {
        Dbg.print("removeControl", app.packageName);
        getControlApps().remove(app);
        refreshUI();
    }

    /**
     * The box is hidden at once; 50 ms later the window mode is reset and the task moved back, and
     * 200 ms after that the box is made visible again.
     */
    @Override
    public void onViewCancel() {
        mBoxLayout.setVisibility(View.INVISIBLE);
        MainApp.runDelayTask(50, new Runnable() {
            @Override
            public void run() {
                updateWindowMode();
                hideSelf();
                MainApp.runDelayTask(200, new Runnable() {
                    @Override
                    public void run() {
                        mBoxLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Entering full mode saves the current light-status-bar flag and switches to a white bar;
     * leaving restores a transparent bar with the saved flag.
     */
    @Override
    public void onModeChanged(boolean full) {
        if (full) {
            mStatusBarMode = isStatusBarLight();
            setStatusBarColor(Color.WHITE, true);
        } else {
            setStatusBarColor(Color.TRANSPARENT, mStatusBarMode);
        }
    }

    /**
     * moveTaskToBack(true) hides the whole task whether or not this activity is its root, keeping
     * the activity alive.
     */
    private void hideSelf() {
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            if (resultCode == RESULT_OK && data != null) {
                data.getBooleanExtra("freezeChanged", false);
                if (data.getBooleanExtra("homeWindowMode", false)) {
                    updateWindowMode();
                }
                updateWindowTransparent();
                // A changed recents setting needs a fresh task, so the screen restarts with or
                // without the exclude flag to match the new value.
                if (data.getBooleanExtra("hideOnRecentTask", false)) {
                    if (Config.hideOnRecentTask) {
                        restartMe(true);
                    } else {
                        restartMe(false);
                    }
                }
            }
        } else if (requestCode == REQUEST_VIP_SETTINGS) {
            // The VIP screen can request the transparency dialog by returning setAlpha true.
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("setAlpha", false)) {
                showSetAlphaDialog();
            }
        } else if (requestCode == REQUEST_READ_APPS) {
            // Returning from the settings page re-checks the read-apps permission and loads data
            // if it is now granted.
            initMainEntry();
        }
    }

    /**
     * Transparent mode uses the saved alpha on a white background and hides the divider; otherwise
     * the frame is opaque white with the divider shown.
     */
    private void updateWindowTransparent() {
        if (Config.homeWindowTransparent) {
            mAppFrameView.setBackgroundColor(getColorByAlpha(Config.homeWindowAlpha));
            mHomeDividerView.setVisibility(View.GONE);
        } else {
            mAppFrameView.setBackgroundColor(Color.WHITE);
            mHomeDividerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moving the seek bar only previews the colour; the value is stored in Config and saved when
     * the user lets go.
     */
    private void showSetAlphaDialog() {
        SetAlphaDialog dialog = new SetAlphaDialog(this);
        dialog.setAlpha(Config.homeWindowAlpha);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAppFrameView.setBackgroundColor(getColorByAlpha(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Config.homeWindowAlpha = seekBar.getProgress();
                Config.save(getString(R.string.key_home_alpha), Config.homeWindowAlpha);
            }
        });
        dialog.show();
    }

    /**
     * Turns a slider value into a white colour with that alpha: 20 gives (20 + 30) / 100 = 0.5,
     * times 255 is 127.5, truncated to 127, so the result is 0x7FFFFFFF; 70 gives 255, fully
     * opaque.
     */
    private int getColorByAlpha(int alpha) {
        // 进度值加 30 后按百分比换算为 0~1 的不透明度
        float a = (alpha + 30) / 100f;
        a = a * 255; // 将取值范围从 0~1 改为 0~255
        int ia = (int) a;
        return ia << 24 | 0xFFFFFF; // 等于 ((ia << 24) | (0xff << 16) | (0xff << 8) | 0xff);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 转发请求权限回调
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * A partial grant for the read-apps request still sends the user to the settings page, so
     * loading starts only with every permission granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms, boolean isAllGranted) {
        if (isAllGranted) {
            if (requestCode == REQUEST_PERMISSION_READ_APPS) {
                initGlobalData();
            }
        } else {
            if (requestCode == REQUEST_PERMISSION_READ_APPS) {
                PermissionUtils.goAppSettingsForResult(this, REQUEST_READ_APPS);
            }
        }
    }

    /**
     * A refusal opens the settings page for a result, which brings control back to initMainEntry.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms, boolean isAllNeverAsked) {
        if (requestCode == REQUEST_PERMISSION_READ_APPS) {
            PermissionUtils.goAppSettingsForResult(this, REQUEST_READ_APPS);
        }
    }

    /**
     * Returns true when the package is a core app and a warning was shown; the caller must stop,
     * since the action then runs only from the callback when the user picks the continue button.
     */
    public boolean checkMustApp(App app, OnRequestDisableAppCallback callback) {
        if (SafeManager.isMustApp(app.packageName)) {
            new AlertDialog.Builder(this).setIcon(app.icon).setTitle(app.name)
                    .setMessage("警告：该应用是核心应用，【隔离】或【禁用】可能会导致系统无法开机，请慎重操作")
                    .setNegativeButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onRequestDisableApp(true);
                            }
                        }
                    })
                    .setPositiveButton("取消", null).create().show();
            return true;
        }
        return false;
    }

    @Override
    public void onSwap(MyItemTouchHelperCallback itemTouchHelper) {
    }

    /**
     * Lists with fewer than two apps have no order to save; otherwise the grid order is stored as
     * package names.
     */
    @Override
    public void onSortFinish(MyItemTouchHelperCallback itemTouchHelper) {
        Dbg.print("排序完成");
        if (mControlApps.size() < 2) {
            return;
        }
        List<String> list = GrayBoxManager.appToPackages(mControlApps);
        mSafeManager.setControlApps(list);
        refreshUI();
    }

    /**
     * Keeps the grid at least as tall as its scroll view so the empty area below the icons still
     * belongs to the list.
     */
    @Override
    public void onSizeChanged(View v, int w, int h, int oldw, int oldh) {
        if (v == mControlScrollView) {
            Dbg.print("onSizeChanged", w, h);
            mListView.setMinimumHeight(h);
        }
    }

    private void test() {
    }

    /**
     * True only when the launch intent carries FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, which
     * restartMe(true) adds.
     */
    private boolean isExcludeFromRecents() {
        Intent intent = getIntent();
        if (intent != null) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the executor on first use; if creation throws, the field stays null and the caller
     * skips the heartbeat.
     */
    private ExecutorService getAdbCheckThread() {
        if (mAdbCheckThread == null) {
            try {
                mAdbCheckThread = Executors.newSingleThreadExecutor();
            } catch (Throwable unused) {
            }
        }
        return mAdbCheckThread;
    }

    /**
     * Runs on the executor thread and reports through the main-looper handler, because the failure
     * dialog must be shown on the main thread.
     */
    private final Runnable mShellServerHeart = new Runnable() {
        @Override
        public void run() {
            int what = AdbShellClient.getInstance().sendHeart() ? 0 : 1;
            mHeartHandler.sendMessage(mHeartHandler.obtainMessage(what));
        }
    };

    /**
     * what 0 means the heartbeat succeeded and nothing happens; 1 means it failed and the
     * service-stopped dialog is shown.
     */
    private final Handler mHeartHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    DialogUtils.showAndListener(me, R.string.graybox_alert, "灰盒服务已停止", R.string.click_open, 0, R.string.this_no_tip, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button opens the ADB setup helper, and the
                                    // neutral button stops further shell alerts for this screen's
                                    // lifetime.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        GrayBoxManager.showAdbModeHelper(me);
                                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        mCloseShellModeAlert = true;
                                    }
                                }
                            });
                    break;
            }
            return false;
        }
    });
    /**
     * False until updateControlUI finishes; onAppToFront schedules no shell check before then.
     */
    private boolean mAppInited;

    /**
     * Implemented by callers of checkMustApp; it runs only after the user chooses to continue, and
     * the shown calls always pass true.
     */
    public interface OnRequestDisableAppCallback {

        void onRequestDisableApp(boolean confirm);
    }
}
