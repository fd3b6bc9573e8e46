/*
 * Keeps the app's user settings as public static fields so any code can read them without touching
 * storage. init loads every field once from the default SharedPreferences. Most keys come from
 * string resources; the rest come from the private constants at the bottom. List-style choices are
 * stored as strings and parsed with StringUtils. The put and save methods write straight to
 * storage with apply and never touch the static fields, so callers update a field and persist it
 * themselves, as saveConsoleSettings does. init must run before any other method, because every
 * other method dereferences mPrefs.
 */
package com.jalvalin.graybox.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.utils.StringUtils;

public class Config {

    /**
     * Stays null until init runs. It is both the guard that makes init load only once and the
     * store that every put, save and get call reads or writes.
     */
    private static SharedPreferences mPrefs;

    // 应用列表排序方式
    public static int appSortType = 1;

    // 后台缓存
    public static boolean backgroundCache = true;

    // 工作模式
    public static int workingMode;

    // 锁定屏幕时进入管控模式
    public static boolean lockEnterControlMode;

    // 管理员模式
    public static boolean adminModeEnabled;

    // 锁定屏幕时冻结
    public static boolean freezeOnLockScreen = true;

    // 锁屏后延时
    public static long freezeDelay = 10;

    // 充电时不冻结
    public static boolean ignoreOnCharging;

    // 置顶显示时不冻结
    public static boolean ignoreOnTopRunning;

    // 通知显示时不冻结
    public static boolean ignoreOnNotification;

    // 当前应用隐藏最近任务
    public static boolean hideOnRecentTask;

    // 自动添加到灰盒子
    public static boolean autoAddToBox;

    // 按下Home键时冻结
    public static int freezeOnPressHome;

    // 保留应用在桌面
    public static boolean keepAppInDesktop;

    // 执行shell命令失败时弹窗提醒
    public static boolean alertShellFailure;

    // 应用列表只显示灰盒子应用
    public static boolean showGrayBoxAppOnly;

    // 应用列表只显示可启动的应用
    public static boolean showLaunchAppOnly;

    // 显示权限组策略详细模式
    public static boolean permPolicyDetailMode;

    // 显示应用操作详细模式
    public static boolean appOpsDetailMode;

    // 管控模式
    public static boolean controlMode;

    // 悬浮窗是否透明
    public static boolean homeWindowTransparent = true;

    // 悬浮窗透明度
    public static int homeWindowAlpha = Constants.DEFAULT_HOME_ALPHA;

    // 悬浮窗放置的位置
    public static int homeWindowMode;

    // 悬浮窗大小
    public static int homeWindowSize;

    // 列出应用快捷方式
    public static boolean listAppShortcut;

    // 单击图标动作
    public static int clickShortcutAction;

    // 崩溃日志记录
    public static boolean enableCrashLogger;

    // 自动创建应用快捷方式
    public static boolean autoCreateAppShortcut;

    // 应用快捷方式模式
    public static int shortcutMode;

    // 快捷方式图标样式
    public static int shortcutIconStyle;

    // 启动密码保护
    public static boolean passwordForStart = true;
    // 启动密码保护：增加卸载密码保护
    public static boolean passwordForUninstall;
    // 启动密码保护：增加高级保护
    public static boolean passwordForAdvanced;
    // 启动密码保护：增加安装应用密码保护
    public static boolean passwordForInstallApps;
    // 启动密码保护：退出管控模式密码保护
    public static boolean passwordForExitControl;
    // 设置属性字体名称
    public static String settingsPropsFontName;

    // 启用指纹传感器
    public static boolean enableFingerprint;

    // 控制台主题
    public static int consoleTheme;
    // 控制台文字大小
    public static int consoleFontSize;


    /**
     * Fills each field from storage, falling back to the default given at each call when a key is
     * absent. A second call returns at once, so the fields reflect storage as of the first call
     * only. Later writes made through put or save are never reloaded into them.
     */
    public static void init(Context context) {
        if (mPrefs != null) {
            return;
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        freezeOnLockScreen = mPrefs.getBoolean(context.getString(R.string.key_freeze_on_lock_screen), true);
        // The delay is kept as a string (the preference default is "10"), so it is parsed with
        // StringUtils.stringToLong, which is also handed 10. For example, a stored "30" gives
        // freezeDelay 30.
        freezeDelay = StringUtils.stringToLong(mPrefs.getString(context.getString(R.string.key_freeze_delay), "10"), 10);
        ignoreOnCharging = mPrefs.getBoolean(context.getString(R.string.key_ignore_on_charging), false);
        ignoreOnTopRunning = mPrefs.getBoolean(context.getString(R.string.key_ignore_on_top_running), false);
        ignoreOnNotification = mPrefs.getBoolean(context.getString(R.string.key_ignore_on_notification), false);
        // These choice values are stored as strings, so they are parsed into ints, and a missing
        // key parses the text "0". For example, a stored "2" yields freezeOnPressHome 2.
        freezeOnPressHome = StringUtils.stringToInt(mPrefs.getString(context.getString(R.string.key_freeze_home), "0"));
        shortcutMode = StringUtils.stringToInt(mPrefs.getString(context.getString(R.string.key_shortcut_mode), "0"));
        homeWindowMode = StringUtils.stringToInt(mPrefs.getString(context.getString(R.string.key_home_window_mode), "0"));
        homeWindowSize = StringUtils.stringToInt(mPrefs.getString(context.getString(R.string.key_home_window_size), "0"));
        homeWindowTransparent = mPrefs.getBoolean(context.getString(R.string.key_home_window_transparent), true);
        // Unlike the list values above, the alpha is stored as a real int.
        // SharedPreferences.getInt throws ClassCastException if this key ever holds another type.
        homeWindowAlpha = mPrefs.getInt(context.getString(R.string.key_home_alpha), Constants.DEFAULT_HOME_ALPHA);
        autoAddToBox = mPrefs.getBoolean(context.getString(R.string.key_auto_add_to_box), false);
        controlMode = mPrefs.getBoolean(context.getString(R.string.key_control_mode), false);
        lockEnterControlMode = mPrefs.getBoolean(context.getString(R.string.key_lock_screen_enter_control), false);
        hideOnRecentTask = mPrefs.getBoolean(context.getString(R.string.key_hide_recent_task), false);
        backgroundCache = mPrefs.getBoolean(context.getString(R.string.key_background_cache), true);
        keepAppInDesktop = mPrefs.getBoolean(context.getString(R.string.key_keep_app_in_desktop), false);
        alertShellFailure = mPrefs.getBoolean(context.getString(R.string.key_alert_shell_failure), true);
        listAppShortcut = mPrefs.getBoolean(context.getString(R.string.key_list_app_shortcuts), false);
        enableCrashLogger = mPrefs.getBoolean(context.getString(R.string.key_enable_crash_logger), true);
        autoCreateAppShortcut = mPrefs.getBoolean(context.getString(R.string.key_create_app_shortcut), false);
        clickShortcutAction = StringUtils.stringToInt(mPrefs.getString(context.getString(R.string.key_click_shortcut_action), "0"));
        shortcutIconStyle = StringUtils.stringToInt(mPrefs.getString(context.getString(R.string.key_shortcut_icon_style), "0"));
        // From here on, keys and defaults come from the private constant pairs below rather than
        // from string resources.
        workingMode = mPrefs.getInt(PREF_KEY_WORKING_MODE, PREF_KEY_WORKING_MODE_DEFAULT);
        adminModeEnabled = mPrefs.getBoolean(PREF_KEY_ADMIN_MODE, PREF_KEY_ADMIN_MODE_DEFAULT);
        enableFingerprint = mPrefs.getBoolean(PREF_KEY_ENABLE_FINGERPRINT, PREF_KEY_ENABLE_FINGERPRINT_DEFAULT);
        passwordForStart = mPrefs.getBoolean(PREF_KEY_PASSWORD_FOR_START, PREF_KEY_PASSWORD_FOR_START_DEFAULT);
        passwordForUninstall = mPrefs.getBoolean(PREF_KEY_PASSWORD_FOR_UNINSTALL, PREF_KEY_PASSWORD_FOR_UNINSTALL_DEFAULT);
        passwordForAdvanced = mPrefs.getBoolean(PREF_KEY_PASSWORD_FOR_ADVANCED, PREF_KEY_PASSWORD_FOR_ADVANCED_DEFAULT);
        passwordForInstallApps = mPrefs.getBoolean(PREF_KEY_PASSWORD_FOR_INSTALL_APPS, PREF_KEY_PASSWORD_FOR_INSTALL_APPS_DEFAULT);
        passwordForExitControl = mPrefs.getBoolean(PREF_KEY_PASSWORD_FOR_EXIT_CONTROL, PREF_KEY_PASSWORD_FOR_EXIT_CONTROL_DEFAULT);
        // Stays null when no font name has been saved, because no default is supplied.
        settingsPropsFontName = mPrefs.getString(PREF_KEY_SETTINGS_PROPS_FONT_NAME, null);
        consoleTheme = mPrefs.getInt(PREF_KEY_CONSOLE_THEME, PREF_KEY_CONSOLE_THEME_DEFAULT);
        consoleFontSize = mPrefs.getInt(PREF_KEY_CONSOLE_FONT_SIZE, PREF_KEY_CONSOLE_FONT_SIZE_DEFAULT);
    }

    /**
     * Writes asynchronously through apply and leaves the matching static field unchanged.
     */
    public static void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public static void put(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Reads live storage, not the cached static fields, so it sees writes made after init.
     */
    public static String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public static void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Writes a boolean with apply, exactly as put(String, boolean) does.
     */
    public static void save(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public static void save(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Persists the current in-memory console theme and font size. Callers change
     * Config.consoleTheme and Config.consoleFontSize first, and the next process picks the values
     * up in init.
     */
    public static void saveConsoleSettings() {
        put(Config.PREF_KEY_CONSOLE_THEME, Config.consoleTheme);
        put(Config.PREF_KEY_CONSOLE_FONT_SIZE, Config.consoleFontSize);
    }

    /**
     * These strings are the names under which values sit on disk. Renaming one makes existing
     * saved values unreachable, and the field falls back to its default.
     */
    private static final String PREF_KEY_WORKING_MODE = "working_mode";
    private static final int PREF_KEY_WORKING_MODE_DEFAULT = 0;
    private static final String PREF_KEY_ADMIN_MODE = "admin_mode_enabled";
    private static final boolean PREF_KEY_ADMIN_MODE_DEFAULT = false;
    private static final String PREF_KEY_ENABLE_FINGERPRINT = "enableFingerprint";
    private static final boolean PREF_KEY_ENABLE_FINGERPRINT_DEFAULT = false;

    private static final String PREF_KEY_PASSWORD_FOR_START = "passwordForStart";
    /**
     * Password protection at start is on by default, which matches the field's initial value when
     * init has not run.
     */
    private static final boolean PREF_KEY_PASSWORD_FOR_START_DEFAULT = true;
    private static final String PREF_KEY_PASSWORD_FOR_UNINSTALL = "passwordForUninstall";
    private static final boolean PREF_KEY_PASSWORD_FOR_UNINSTALL_DEFAULT = false;
    private static final String PREF_KEY_PASSWORD_FOR_ADVANCED = "passwordForAdvanced";
    private static final boolean PREF_KEY_PASSWORD_FOR_ADVANCED_DEFAULT = false;
    private static final String PREF_KEY_PASSWORD_FOR_INSTALL_APPS = "passwordForInstallApps";
    private static final boolean PREF_KEY_PASSWORD_FOR_INSTALL_APPS_DEFAULT = false;
    private static final String PREF_KEY_PASSWORD_FOR_EXIT_CONTROL = "passwordForExitControl";
    private static final boolean PREF_KEY_PASSWORD_FOR_EXIT_CONTROL_DEFAULT = false;
    /**
     * This key has no paired default constant; init reads it with null as the default.
     */
    private static final String PREF_KEY_SETTINGS_PROPS_FONT_NAME = "settingsPropsFontName";


    private static final String PREF_KEY_CONSOLE_THEME = "console_theme";
    private static final int PREF_KEY_CONSOLE_THEME_DEFAULT = 0;
    private static final String PREF_KEY_CONSOLE_FONT_SIZE = "console_font_size";
    /**
     * The console font size falls back to 12 when it has never been saved through
     * saveConsoleSettings.
     */
    private static final int PREF_KEY_CONSOLE_FONT_SIZE_DEFAULT = 12;
}
