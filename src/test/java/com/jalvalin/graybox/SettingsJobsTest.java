/*
 * Robolectric tests that drive the settings screen and the shortcut settings screen through their
 * preference fragments and check what each choice leaves behind: the static Config fields, the
 * default SharedPreferences, the activity result, started services and activities, component
 * states and dynamic shortcuts. Each test builds the activity, gets its PreferenceFragment after
 * idling the main looper, then clicks rows or picks list entries with the helpers below. Dialogs
 * are read back through ShadowAlertDialog and ShadowDialog. Box contents are set with
 * SafeManager.getInstance().addControlApp, and device-owner mode with Fresh.deviceOwner, before or
 * during a test.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.GrayBoxService;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.MainActivity;
import com.jalvalin.graybox.ui.activity.SettingsActivity;
import com.jalvalin.graybox.ui.activity.ShortcutSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Package names put under control by the tests; installLauncherApp gives them a launcher
     * activity when the package manager must be able to find them.
     */
    private static final String BOXED = "com.example.boxed";
    private static final String OTHER = "com.example.other";

    /**
     * Application from Fresh.app(), used for system services, the package manager and the shadow
     * records of started services and activities.
     */
    private MainApp app;

    @Before
    public void setUp() {
        app = Fresh.app();
    }

    /**
     * Runs the tasks queued on the paused main looper, so posted preference updates, dialog
     * callbacks and fragment commits have happened before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling first lets the fragment transaction commit, so findFragmentById can find the fragment
     * in R.id.mSettingsLayout.
     */
    private static PreferenceFragment fragment(Activity a) {
        idle();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.mSettingsLayout);
    }

    /** Opens a ListPreference's choice dialog and picks the entry at index. */
    private static void choose(PreferenceFragment f, int key, int index) {
        Fresh.click(f, key);
        // The choice list of a ListPreference is a framework AlertDialog, so it is reached through
        // ShadowAlertDialog; the index counts from zero.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /**
     * Dialogs the screens build themselves are AppCompat dialogs, so they are taken from
     * ShadowDialog and cast.
     */
    private static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(androidx.appcompat.app.AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Registers an enabled package whose activity pkg + ".Main" carries a MAIN/LAUNCHER filter, so
     * queries for launchable activities return it.
     */
    private void installLauncherApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * IDs of the shortcuts published through ShortcutManager, used to check the long-press menu
     * items.
     */
    private List<String> dynamicShortcutIds() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        return ids;
    }

    // ---- job 8: SettingsActivity ----

    @Test
    public void settingsStoreChoicesAndHandThemBackToTheCaller() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);

        // Index 3 of the delay list stores "30", which Config.freezeDelay holds as the number 30
        // and the summary shows with its suffix.
        choose(f, R.string.key_freeze_delay, 3);
        choose(f, R.string.key_home_window_mode, 1);
        // Each click toggles a switch from its default: hide_recent_task ends true and
        // background_cache ends false.
        Fresh.click(f, R.string.key_hide_recent_task);
        Fresh.click(f, R.string.key_background_cache);

        assertEquals(30, Config.freezeDelay);
        assertEquals("30", prefs().getString(a.getString(R.string.key_freeze_delay), null));
        assertEquals("30秒", Fresh.pref(f, R.string.key_freeze_delay).getSummary().toString());
        assertEquals(1, Config.homeWindowMode);
        assertTrue(Config.hideOnRecentTask);
        assertFalse(Config.backgroundCache);
        assertFalse(prefs().getBoolean(a.getString(R.string.key_background_cache), true));
        // The screen sets RESULT_OK with a boolean extra for each changed area checked below.
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(result.getBooleanExtra("freezeChanged", false));
        assertTrue(result.getBooleanExtra("homeWindowMode", false));
        assertTrue(result.getBooleanExtra("hideOnRecentTask", false));
    }

    @Test
    public void freezeChangeStartsAutoFreezeServiceOnlyWithAnUnfrozenBoxedApp() {
        Fresh.deviceOwner(app);
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);
        // Drops services started while the activity was set up, so only those caused by the
        // choices below are seen.
        shadowOf(app).clearStartedServices();

        // With no app in the box, a freeze-home change starts no service.
        choose(f, R.string.key_freeze_home, 1);
        assertNull(shadowOf(app).getNextStartedService());

        // Once an installed app is in the box, a freeze-delay change starts GrayBoxService.
        installLauncherApp(BOXED);
        SafeManager.getInstance().addControlApp(app, BOXED);
        choose(f, R.string.key_freeze_delay, 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(GrayBoxService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void keepInDesktopAsksFirstWhenAppsAreBoxed() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);
        TwoStatePreference keep = Fresh.pref(f, R.string.key_keep_app_in_desktop);

        // With an empty box the switch turns on at once.
        Fresh.click(f, R.string.key_keep_app_in_desktop);
        assertTrue(Config.keepAppInDesktop);
        assertTrue(keep.isChecked());

        // With an app in the box, the click only shows a confirm dialog; value and switch stay as
        // they were until the positive button is pressed.
        SafeManager.getInstance().addControlApp(app, BOXED);
        Fresh.click(f, R.string.key_keep_app_in_desktop);
        androidx.appcompat.app.AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("需要重新隔离才能生效，是否立即执行？", message(d));
        assertTrue(Config.keepAppInDesktop);
        assertTrue(keep.isChecked());

        // Confirming applies the toggle, which turns the setting off again.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Config.keepAppInDesktop);
        assertFalse(keep.isChecked());
    }

    @Test
    public void backupServiceSwitchNeedsDeviceOwnerMode() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);
        TwoStatePreference backup = Fresh.pref(f, R.string.key_backup_service_enabled);

        // Outside device-owner mode the switch shows an explanation dialog and stays off.
        Fresh.click(f, R.string.key_backup_service_enabled);
        assertEquals("该模式不支持，请切换并开启【设备管理员】模式", message(dialog()));
        assertFalse(backup.isChecked());
    }

    @Test
    public void usageAndNotificationSwitchesWaitForTheAccessToBeGranted() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Usage access is denied before the screen opens, so the top-running switch sends the user
        // to the usage-access settings instead of turning on.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment f = fragment(c.get());
        TwoStatePreference top = Fresh.pref(f, R.string.key_ignore_on_top_running);
        TwoStatePreference notification = Fresh.pref(f, R.string.key_ignore_on_notification);

        Fresh.click(f, R.string.key_ignore_on_top_running);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertFalse(top.isChecked());
        // The notification switch likewise opens the notification-listener settings and stays off.
        Fresh.click(f, R.string.key_ignore_on_notification);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(c.get()).getNextStartedActivity().getAction());
        assertFalse(notification.isChecked());

        // After usage access is granted, pause and resume make the screen check again; only the
        // switch whose access is now granted turns on.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        c.pause().resume();
        idle();
        assertTrue(top.isChecked());
        assertTrue(Config.ignoreOnTopRunning);
        assertFalse(notification.isChecked());
        assertFalse(Config.ignoreOnNotification);
    }

    @Test
    public void plainRowsOpenTheirScreensAndHelp() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);

        // The shortcut row starts ShortcutSettingsActivity from the activity.
        Fresh.click(f, R.string.key_shortcut_settings);
        assertEquals(ShortcutSettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Outside device-owner mode the background-running row shows help whose positive button
        // opens the system settings; that start is recorded on the application's shadow.
        Fresh.click(f, R.string.key_back_running);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // In device-owner mode the same row only shows a message.
        Fresh.deviceOwner(app);
        Fresh.click(f, R.string.key_back_running);
        assertEquals("当前是设备管理员模式，无需操作", message(dialog()));
    }

    @Test
    public void changeModeClearsTheModeAndRestarts() {
        Fresh.deviceOwner(app);
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);
        assertEquals("设备管理员模式", Fresh.pref(f, R.string.key_change_mode).getSummary().toString());

        Fresh.click(f, R.string.key_change_mode);
        // The neutral button disables working, stores working_mode as 0 and admin_mode_enabled as
        // false, and restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        assertFalse(GrayBoxManager.isWorkingEnabled());
        assertEquals(0, prefs().getInt("working_mode", -1));
        assertFalse(prefs().getBoolean("admin_mode_enabled", true));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void uninstallSelfClearsTheModeThenAsksTheSystem() {
        // Mode 1 is set and SafeManager rebuilt so the screen opens in that mode.
        GrayBoxManager.setWorkingMode(1);
        SafeManager.updateInstance();
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);

        Fresh.click(f, R.string.key_uninstall_self);
        androidx.appcompat.app.AlertDialog d = dialog();
        assertTrue(message(d).startsWith("提示：卸载"));
        // In this dialog the negative button clears the mode, starts ACTION_DELETE for the app's
        // own package URI and finishes the activity.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(GrayBoxManager.isWorkingEnabled());
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        assertTrue(a.isFinishing());
    }

    // ---- job 9: ShortcutSettingsActivity ----

    @Test
    public void desktopAliasesAndClickActionFollowTheirSettings() {
        Activity a = Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);
        PackageManager pm = app.getPackageManager();
        // Desktop alias <package>.FreezeAll, enabled and disabled by the freeze-all switch through
        // the package manager.
        ComponentName freezeAll = new ComponentName(app, app.getPackageName() + ".FreezeAll");
        TwoStatePreference freezeAllSwitch = Fresh.pref(f, R.string.key_freeze_all_shortcut);
        assertFalse(freezeAllSwitch.isChecked());

        Fresh.click(f, R.string.key_freeze_all_shortcut);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(freezeAll));
        Fresh.click(f, R.string.key_freeze_all_shortcut);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(freezeAll));

        // The unfreeze-all value is checked in a second activity instance, which shows it was
        // stored and read back on opening.
        Fresh.click(f, R.string.key_unfreeze_all_shortcut);
        Activity again = Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
        assertTrue(((TwoStatePreference) Fresh.pref(fragment(again), R.string.key_unfreeze_all_shortcut)).isChecked());

        // Index 2 stores "2", and the summary is entry 2 of click_shortcut_action_list.
        choose(f, R.string.key_click_shortcut_action, 2);
        assertEquals(2, Config.clickShortcutAction);
        assertEquals("2", prefs().getString(a.getString(R.string.key_click_shortcut_action), null));
        assertEquals(a.getResources().getStringArray(R.array.click_shortcut_action_list)[2],
                Fresh.pref(f, R.string.key_click_shortcut_action).getSummary().toString());
    }

    @Test
    public void longPressMenuItemsAndTheAdminOnlyOnes() {
        Activity a = Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);

        // The freeze-all menu switch adds and then removes the dynamic shortcut with id
        // freeze_all.
        Fresh.click(f, R.string.key_freeze_all_desktop_menu);
        assertTrue(dynamicShortcutIds().contains("freeze_all"));
        Fresh.click(f, R.string.key_freeze_all_desktop_menu);
        assertFalse(dynamicShortcutIds().contains("freeze_all"));

        // Global mute needs device-owner mode, so it shows the message, stays off and publishes no
        // mute shortcut.
        Fresh.click(f, R.string.key_global_mute_desktop_menu);
        assertEquals("该模式不支持，请切换并开启【设备管理员】模式", message(dialog()));
        assertFalse(((TwoStatePreference) Fresh.pref(f, R.string.key_global_mute_desktop_menu)).isChecked());
        assertFalse(dynamicShortcutIds().contains("mute"));
    }

    @Test
    public void listAppShortcutsFollowsTheBox() {
        installLauncherApp(BOXED);
        installLauncherApp(OTHER);
        // Both apps are in the box before the screen opens.
        SafeManager.getInstance().addControlApp(app, BOXED);
        SafeManager.getInstance().addControlApp(app, OTHER);
        Activity a = Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);

        // Turning the option on publishes one package_<name> shortcut for each boxed app.
        Fresh.click(f, R.string.key_list_app_shortcuts);
        assertTrue(dynamicShortcutIds().contains("package_" + BOXED));
        assertTrue(dynamicShortcutIds().contains("package_" + OTHER));

        // Removing an app from the box drops its shortcut without going back to the screen.
        SafeManager.getInstance().removeControlApp(app, OTHER);
        assertFalse(dynamicShortcutIds().contains("package_" + OTHER));

        // Turning the option off removes the remaining shortcuts.
        Fresh.click(f, R.string.key_list_app_shortcuts);
        assertFalse(dynamicShortcutIds().contains("package_" + BOXED));
    }

    @Test
    public void iconStyleIsStoredAndTheIconsUpdatedInTheBackground() throws Exception {
        Activity a = Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a);

        choose(f, R.string.key_shortcut_icon_style, 1);
        assertEquals(1, Config.shortcutIconStyle);
        assertEquals("1", prefs().getString(a.getString(R.string.key_shortcut_icon_style), null));
        // The icon update runs off the main thread behind a progress dialog; the loop waits up to
        // 100 rounds of 20 ms, about two seconds, idling the looper so the dismiss posted back to
        // the main thread can run.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(progress.isShowing());
    }
}
