/*
 * Robolectric tests that fire each shortcut entry point of the app and check what happens to the
 * boxed packages. The entry points are desktop commands and launcher aliases on
 * DesktopShortcutActivity, pinned shortcuts on ShortcutActionActivity, the accessibility shortcut
 * service, and the screen-off auto-freeze. Each test first picks a working mode through BoxDevice
 * (device owner or root), installs packages and adds them to SafeManager's control list, then
 * triggers the entry point and drains the main looper. Results are read back from outside the code
 * under test: hidden state from DevicePolicyManager in device-owner mode, "disabled" flag files in
 * each package's stub directory in root mode, and the last broadcast or next started activity
 * recorded by the shadows.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.view.MotionEvent;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ActionID;
import com.jalvalin.graybox.common.AppShortcut;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.ShortcutHelper;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.GrayBoxNotificationListenerService;
import com.jalvalin.graybox.safe.GrayBoxService;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.ShortcutAccessibilityService;
import com.jalvalin.graybox.ui.activity.DesktopShortcutActivity;
import com.jalvalin.graybox.ui.activity.ShortcutActionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutJobsTest {
    /**
     * Two boxed packages; tests that box both expect them back in this order, A then B, in the
     * packages list of the freeze broadcast.
     */
    private static final String A = "org.t2.alpha";
    private static final String B = "org.t2.beta";

    private MainApp app;

    @Before
    public void setUp() {
        // Every test starts from Fresh.app(); the helpers below all work through this field, so it
        // must be set before any of them run.
        app = Fresh.app();
    }

    /**
     * setup() drives the activity through its start-up lifecycle, and idling the main looper then
     * runs the work it posted for now, such as toasts and broadcasts; delayed work stays queued,
     * which is why the pinned-shortcut test advances the clock separately.
     */
    private Activity launch(Class<? extends Activity> cls, Intent intent) {
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Puts the same string in both the shortcutId and command extras, as a desktop shortcut
     * carries them; command("mute") yields an intent with shortcutId "mute" and command "mute".
     */
    private Intent command(String command) {
        return new Intent(Intent.ACTION_VIEW).setClassName(app, DesktopShortcutActivity.class.getName())
                .putExtra("shortcutId", command).putExtra("command", command);
    }

    /**
     * Looks among the app's launcher entries for the one whose class name ends in "." plus the
     * alias, so "FreezeAll" matches any class ending in ".FreezeAll"; null means no such entry is
     * listed, which the alias test expects before the alias is switched on.
     */
    private Intent launcherAlias(String alias) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + alias)) {
                return main.setClassName(app, info.activityInfo.name);
            }
        }
        return null;
    }

    /**
     * Needs at least one broadcast to have been sent: on an empty list the index is -1 and get
     * throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Order matters: each package is installed and given a stub before root mode is chosen, and
     * only then added to the box; the su commands run later leave their mark as flag files in the
     * stub directories.
     */
    private void boxInRootMode(String... pkgs) {
        for (String pkg : pkgs) {
            BoxDevice.install(app, pkg, true);
            BoxDevice.stubPackage(pkg);
        }
        BoxDevice.rootMode();
        for (String pkg : pkgs) {
            SafeManager.getInstance().addControlApp(app, pkg);
        }
    }

    /**
     * A flag file inside pkg's stub directory; the tests treat an existing "disabled" file as the
     * package having been disabled through su, and its absence as enabled.
     */
    private static File stubFlag(String pkg, String flag) {
        return new File(BoxDevice.stubDir(pkg), flag);
    }

    /** Job 7: the freeze_all desktop shortcut made at init hides every boxed app as device owner. */
    @Test
    public void freezeAllShortcutHidesBoxedApps() {
        DevicePolicyManager dpm = BoxDevice.deviceOwner(app);
        BoxDevice.install(app, A, true);
        BoxDevice.install(app, B, true);
        SafeManager.getInstance().addControlApp(app, A);
        SafeManager.getInstance().addControlApp(app, B);
        // initBase runs after both packages are boxed; the freeze_all dynamic shortcut it creates
        // is what the test then reads back.
        SafeManager.getInstance().initBase(app);

        // Across these tests the last argument is false for dynamic shortcuts and true for pinned
        // ones.
        ShortcutInfo freezeAll = BoxDevice.shortcut(app, "freeze_all", false);
        assertEquals("freeze_all", freezeAll.getIntent().getStringExtra("command"));
        // The activity runs the command and finishes itself.
        assertTrue(launch(DesktopShortcutActivity.class, freezeAll.getIntent()).isFinishing());

        assertTrue(dpm.isApplicationHidden(BoxDevice.admin(app), A));
        assertTrue(dpm.isApplicationHidden(BoxDevice.admin(app), B));
        // Freezing is also announced by broadcast: state true means frozen, and packages lists the
        // boxed apps in the order they were added.
        Intent msg = lastBroadcast();
        assertEquals(ActionID.ACTION_FREEZE_APPS, msg.getAction());
        assertTrue(msg.getBooleanExtra("state", false));
        assertEquals(Arrays.asList(A, B), msg.getStringArrayListExtra("packages"));
    }

    /** Job 7: the FreezeAll and UnfreezeAll launcher aliases, once switched on, disable and enable the boxed apps through su. */
    @Test
    public void freezeAllAndUnfreezeAllAliasesInRootMode() {
        boxInRootMode(A, B);
        // The alias is not yet among the launcher entries; setDesktopShortcut has to switch it on
        // first.
        assertNull(launcherAlias("FreezeAll"));
        GrayBoxManager.getInstance().setDesktopShortcut("FreezeAll", true);
        GrayBoxManager.getInstance().setDesktopShortcut("UnfreezeAll", true);

        launch(DesktopShortcutActivity.class, launcherAlias("FreezeAll"));
        assertTrue(stubFlag(A, "disabled").exists());
        assertTrue(stubFlag(B, "disabled").exists());

        PackageManager pm = app.getPackageManager();
        // Both packages are marked disabled in the package manager directly, so UnfreezeAll starts
        // from the frozen state it undoes; the flag files disappearing show that its enable
        // commands ran.
        pm.setApplicationEnabledSetting(A, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        pm.setApplicationEnabledSetting(B, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        launch(DesktopShortcutActivity.class, launcherAlias("UnfreezeAll"));
        assertFalse(stubFlag(A, "disabled").exists());
        assertFalse(stubFlag(B, "disabled").exists());
    }

    /** Job 20: shortcut commands need an initialised app, the VIP ones a licence, and mute the device-owner mode. */
    @Test
    public void desktopCommandsRefusedWithoutLicence() {
        // With no working mode chosen, even freeze_all is refused, with the toast telling the user
        // to run the main app first.
        assertTrue(launch(DesktopShortcutActivity.class, command("freeze_all")).isFinishing());
        assertEquals("应用未初始化，请运行主程序", ShadowToast.getTextOfLatestToast());

        BoxDevice.deviceOwner(app);
        // Each VIP command must show exactly one new toast, the upgrade prompt; comparing the
        // count before and after catches a command that toasts twice or not at all.
        for (String vip : new String[]{"enter_control", "exit_control", "enable_camera", "disable_camera", "mute", "unmute"}) {
            int toasts = ShadowToast.shownToastCount();
            launch(DesktopShortcutActivity.class, command(vip));
            assertEquals(vip, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(vip, "升级为VIP用户可使用此功能", ShadowToast.getTextOfLatestToast());
        }
        // The refused enter_control and disable_camera left neither control mode nor the camera
        // restriction on.
        assertFalse(SafeManager.isControlMode());
        assertFalse(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_CAMERA));

        // In root mode mute is refused with a different toast, one that asks for device-admin
        // mode.
        BoxDevice.rootMode();
        launch(DesktopShortcutActivity.class, command("mute"));
        assertEquals("请切换并开启【设备管理员】模式", ShadowToast.getTextOfLatestToast());
    }

    /** Job 20: the dynamic package_ shortcut of a boxed app carries its command, unhides the app and opens it. */
    @Test
    public void appShortcutUnfreezesAndOpensTheApp() {
        DevicePolicyManager dpm = BoxDevice.deviceOwner(app);
        BoxDevice.install(app, A, true);
        SafeManager.getInstance().addControlApp(app, A);
        // Turning app shortcuts on creates a package_ dynamic shortcut for the boxed app; its
        // command extra is the fixed word "package", while the id names the app.
        SafeManager.getInstance().setAppShortcutEnabled(app, true);
        ShortcutInfo shortcut = BoxDevice.shortcut(app, "package_" + A, false);
        assertEquals("package", shortcut.getIntent().getStringExtra("command"));

        dpm.setApplicationHidden(BoxDevice.admin(app), A, true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(A).applicationInfo.privateFlags |= 1;
        launch(DesktopShortcutActivity.class, shortcut.getIntent());

        // Opening the shortcut unhides the app, broadcasts state false for just that package, and
        // then starts its Main activity.
        assertFalse(dpm.isApplicationHidden(BoxDevice.admin(app), A));
        Intent msg = lastBroadcast();
        assertFalse(msg.getBooleanExtra("state", true));
        assertEquals(Arrays.asList(A), msg.getStringArrayListExtra("packages"));
        assertEquals(new ComponentName(A, A + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** Job 20: a pinned app shortcut opens the app (click action 0), freezes on a quick tap-up (1) or after the delay (2), on the chosen mode's manager. */
    @Test
    public void pinnedShortcutFollowsClickAction() {
        boxInRootMode(A);
        // Pinned ids take the form package/shortcutId; the shortcut for the whole app uses "*" as
        // its shortcutId.
        assertTrue(ShortcutHelper.createAppShortcut(app, A));
        Intent shortcut = BoxDevice.shortcut(app, A + "/*", true).getIntent();
        assertEquals(A, shortcut.getStringExtra("package"));

        // Each block stores a new click action through restartWith before launching, so
        // ShortcutActionActivity reads that value when it starts.
        BoxDevice.restartWith(app, R.string.key_click_shortcut_action, "0");
        launch(ShortcutActionActivity.class, shortcut);
        assertEquals(A + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(stubFlag(A, "disabled").exists());

        BoxDevice.restartWith(app, R.string.key_click_shortcut_action, "1");
        Activity tap = launch(ShortcutActionActivity.class, shortcut);
        long now = SystemClock.uptimeMillis();
        // Action 1 freezes on the tap-up itself. delete() both proves the flag was written and
        // clears it for the next block, and after 500 ms no app has been opened.
        tap.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(stubFlag(A, "disabled").delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(app).getNextStartedActivity());

        BoxDevice.restartWith(app, R.string.key_click_shortcut_action, "2");
        launch(ShortcutActionActivity.class, shortcut);
        // Action 2 posts the freeze with a delay: the flag is absent right after launch and
        // present once the looper has been advanced 500 ms, and the app is still not opened.
        assertFalse(stubFlag(A, "disabled").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(stubFlag(A, "disabled").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Job 20: a parsed app shortcut with no long label still pins, and a built-in payment shortcut keeps its own icon when the icons are redrawn. */
    @Test
    public void pinnedAppShortcutsKeepLabelAndOwnIcon() {
        BoxDevice.install(app, A, true);
        // Only the id and short label are set; the pinned shortcut's long label falls back to the
        // short label "Compose".
        AppShortcut compose = new AppShortcut();
        compose.shortcutId = "compose";
        compose.shortcutShortLabel = "Compose";
        assertTrue(ShortcutHelper.createAppShortcut(app, A, compose));
        assertEquals("Compose", BoxDevice.shortcut(app, A + "/compose", true).getLongLabel().toString());

        String alipay = ShortcutHelper.APPID_ALIPAY;
        BoxDevice.install(app, alipay, true);
        // The first shortcut parsed for the built-in payment app id; its icon colour is read
        // before and after the boxed icons are redrawn and must not change.
        AppShortcut scan = ShortcutHelper.getAppShortcutList(app, alipay).get(0);
        assertTrue(ShortcutHelper.createAppShortcut(app, alipay, scan));
        String id = alipay + "/" + scan.shortcutId;
        int own = BoxDevice.iconColor(BoxDevice.shortcut(app, id, true));
        ShortcutHelper.updateAppShortcutIcon(app, Arrays.asList(alipay), 0);
        assertEquals(own, BoxDevice.iconColor(BoxDevice.shortcut(app, id, true)));
    }

    /**
     * Calls onServiceConnected through reflection, as the system would when the service connects,
     * then drains the looper so the action it posts has run; getDeclaredMethod finds the method
     * only because ShortcutAccessibilityService declares it itself.
     */
    private void connectAccessibilityShortcut() throws Exception {
        ShortcutAccessibilityService service = Robolectric.buildService(ShortcutAccessibilityService.class).create().get();
        Method connected = ShortcutAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 26: the accessibility shortcut runs the chosen action (1 freeze all, 3 toggle) on the chosen mode's manager in a new process. */
    @Test
    public void accessibilityShortcutRunsChosenAction() throws Exception {
        boxInRootMode(A, B);
        // Shortcut mode 1 freezes all boxed apps as soon as the service connects.
        BoxDevice.restartWith(app, R.string.key_shortcut_mode, "1");
        connectAccessibilityShortcut();
        assertTrue(stubFlag(A, "disabled").exists());
        assertTrue(stubFlag(B, "disabled").exists());

        PackageManager pm = app.getPackageManager();
        pm.setApplicationEnabledSetting(A, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        pm.setApplicationEnabledSetting(B, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        // Both packages are marked disabled first, so mode 3, a toggle, takes the unfreeze branch
        // and the flags are removed.
        BoxDevice.restartWith(app, R.string.key_shortcut_mode, "3");
        connectAccessibilityShortcut();
        assertFalse(stubFlag(A, "disabled").exists());
        assertFalse(stubFlag(B, "disabled").exists());
    }

    /** Job 26: an app showing a notification is spared by the auto-freeze on screen lock, in a new process in root mode. */
    @Test
    public void notifyingAppIsNotAutoFrozen() {
        boxInRootMode(A, B);
        // Lists the listener component in the secure setting that holds the enabled notification
        // listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, GrayBoxNotificationListenerService.class).flattenToString());
        // A freeze delay of 0 makes the screen-off freeze run without waiting, so a single idle is
        // enough.
        BoxDevice.restartWith(app, R.string.key_freeze_delay, "0");

        GrayBoxNotificationListenerService listener = Robolectric.buildService(GrayBoxNotificationListenerService.class).create().get();
        // A has an active notification when the listener connects; B has none.
        shadowOf(listener).addActiveNotification(A, 1, new Notification());
        listener.onListenerConnected();
        // GrayBoxService is created before the screen-off broadcast so that it is there to receive
        // it.
        Robolectric.buildService(GrayBoxService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        // B, with no notification, is frozen; A is spared.
        assertTrue(stubFlag(B, "disabled").exists());
        assertFalse(stubFlag(A, "disabled").exists());
    }

    /** Rule: package_ shortcuts are made only for apps with a launcher entry, go with the app out of the box, and switching them off keeps freeze_all. */
    @Test
    public void appShortcutsFollowTheBox() {
        BoxDevice.deviceOwner(app);
        BoxDevice.install(app, A, true);
        // B is installed with false and gets no package_ shortcut, per the rule that only apps
        // with a launcher entry get one.
        BoxDevice.install(app, B, false);
        SafeManager sm = SafeManager.getInstance();
        sm.initBase(app);
        Config.listAppShortcut = true;
        sm.addControlApp(app, A);
        sm.addControlApp(app, B);
        sm.setAppShortcutEnabled(app, true);
        ShortcutInfo a = BoxDevice.shortcut(app, "package_" + A, false);
        // The shortcut opens DesktopShortcutActivity and carries its own id in shortcutId.
        assertEquals(new ComponentName(app, DesktopShortcutActivity.class), a.getIntent().getComponent());
        assertEquals("package_" + A, a.getIntent().getStringExtra("shortcutId"));
        assertNull(BoxDevice.shortcut(app, "package_" + B, false));

        // Taking A out of the box removes its shortcut at once.
        sm.removeControlApp(app, A);
        assertNull(BoxDevice.shortcut(app, "package_" + A, false));
        sm.addControlApp(app, A);
        sm.setAppShortcutEnabled(app, true);
        // Switching app shortcuts off removes the package_ shortcuts but leaves freeze_all.
        sm.setAppShortcutEnabled(app, false);
        assertNull(BoxDevice.shortcut(app, "package_" + A, false));
        assertNotNull(BoxDevice.shortcut(app, "freeze_all", false));
    }
}
