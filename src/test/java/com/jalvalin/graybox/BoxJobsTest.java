/*
 * Exercises the box features on a Robolectric device, one user job per test. Each test first
 * builds the device state through BoxDevice and Fresh: installed packages, device-owner or root
 * mode, and saved preferences. It then acts through MainActivity's dialogs, SafeManager or
 * PackageManagerService, and asserts on what the platform shadows recorded: hidden, suspended and
 * uninstall-block state, pinned shortcuts, started activities, broadcasts and overlay windows.
 * setUp resets the app's singletons before every test. Calling Fresh.app again mid-test acts as a
 * process restart, and SafeManager.updateInstance plus initBase then reload the saved box list.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ActionID;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.ShortcutHelper;
import com.jalvalin.graybox.safe.PackageManagerService;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.MainActivity;
import com.jalvalin.graybox.ui.fragment.AppFragment;
import com.jalvalin.graybox.ui.fragment.BaseFragment;
import com.jalvalin.graybox.widget.BoxLinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
    /**
     * BoxDevice.install builds the label from the last dot segment, so B is listed as "App beta",
     * which the add-box window check relies on.
     */
    private static final String A = "org.t2.alpha";
    private static final String B = "org.t2.beta";

    /**
     * Fresh.app always returns RuntimeEnvironment's Application, so this field still names the
     * live app after a mid-test restart.
     */
    private MainApp app;

    @Before
    public void setUp() {
        app = Fresh.app();
    }

    /**
     * The control dialog is a popup window, so its content is read from the shadow's latest popup
     * rather than from ShadowDialog.
     */
    private View showControlDialog(MainActivity main, String pkg, boolean forPicker) {
        main.showAppControlDialog(AppManager.makeApp(pkg), forPicker);
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * AlertDialog shows its message text in the view with android.R.id.message.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Job 5: the long-press dialog of a boxed app shows its state, and its rows stop, pin and open the app. */
    @Test
    public void boxDialogRowsForceStopPinAndOpenTheApp() {
        BoxDevice.install(app, A, true);
        // stubPackage empties and recreates A's record directory, so a "stopped" marker found
        // later can only come from this test's click.
        File stub = BoxDevice.stubPackage(A);
        BoxDevice.rootMode();
        // A is boxed before MainActivity is built, so the dialog shows the remove-from-box label
        // checked below.
        SafeManager.getInstance().addControlApp(app, A);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        View row = showControlDialog(main, A, false);
        assertEquals("从灰匣中移除", text(row, R.id.tv_add_box));
        assertEquals("隔离", text(row, R.id.tv_hide));
        assertEquals(View.GONE, row.findViewById(R.id.vg_freeze_hide).getVisibility());
        assertEquals("禁止该应用启动", text(row, R.id.tv_suspend));
        assertEquals(View.VISIBLE, row.findViewById(R.id.vg_force_stop).getVisibility());
        row.findViewById(R.id.vg_force_stop).performClick();
        assertTrue(new File(stub, "stopped").exists());
        // After the row's own stop, a direct force-stop call must still report success.
        assertTrue(SafeManager.getInstance().forceStopPackage(A));

        row = showControlDialog(main, A, false);
        row.findViewById(R.id.vg_create_shortcut).performClick();
        assertNotNull(BoxDevice.shortcut(app, A + "/*", true));
        row.findViewById(R.id.vg_start).performClick();
        // The start row closes the popup before launching, and the next started intent names A's
        // launcher activity from install.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(A + ".Main", started.getComponent().getClassName());
    }

    /** Job 5: AppOtherDialog's uninstall-block switch is behind the licence; the uninstall row lifts the block and uninstalls. */
    @Test
    public void otherDialogNeedsLicenceAndUninstallRowLiftsBlock() {
        BoxDevice.install(app, A, true);
        DevicePolicyManager dpm = BoxDevice.deviceOwner(app);
        // The block is set before the dialog opens, so the switch starts checked and the test can
        // show that a tap without a licence leaves it on.
        dpm.setUninstallBlocked(BoxDevice.admin(app), A, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        showControlDialog(main, A, false).findViewById(R.id.vg_other).performClick();
        Switch block = ShadowDialog.getLatestDialog().findViewById(R.id.sw_block_delete);
        assertTrue(block.isChecked());
        block.performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("升级为高级版"));
        assertTrue(block.isChecked());
        assertTrue(dpm.isUninstallBlocked(BoxDevice.admin(app), A));

        showControlDialog(main, A, false).findViewById(R.id.vg_uninstall).performClick();
        // The confirm dialog is now the latest one, replacing the licence dialog from the switch
        // tap.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定卸载该应用？", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the positive button runs before the block and
        // uninstall are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isUninstallBlocked(BoxDevice.admin(app), A));
        // A non-null version shows that an uninstall of A reached the PackageInstaller shadow.
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledVersion(A));
    }

    /** Job 5 rule: freezing hides the app, or suspends it when kept on the desktop, and the pinned icon follows both ways. */
    @Test
    public void freezeHidesOrSuspendsAndPinnedIconFollows() throws Exception {
        BoxDevice.install(app, A, true);
        DevicePolicyManager dpm = BoxDevice.deviceOwner(app);
        // With icon style 1 the test expects the pinned icon to turn gray while A is frozen and
        // back to the install icon's red when it is not.
        Config.shortcutIconStyle = 1;
        ShortcutHelper.createAppShortcut(app, A);
        SafeManager sm = SafeManager.getInstance();
        // iconColor samples pixel (0,0), so a frozen icon must read exactly rgb(85, 85, 85), and a
        // thawed one the red that fills the 4x4 install icon.
        int gray = Color.rgb(85, 85, 85);

        assertTrue(sm.freezePackage(A, true));
        assertTrue(dpm.isApplicationHidden(BoxDevice.admin(app), A));
        assertEquals(gray, BoxDevice.iconColor(BoxDevice.shortcut(app, A + "/*", true)));
        assertTrue(sm.freezePackage(A, false));
        assertFalse(dpm.isApplicationHidden(BoxDevice.admin(app), A));
        assertEquals(Color.RED, BoxDevice.iconColor(BoxDevice.shortcut(app, A + "/*", true)));

        // With keepAppInDesktop on, freezing is expected to suspend A and leave it unhidden, while
        // the icon still grays.
        Config.keepAppInDesktop = true;
        assertTrue(sm.freezePackage(A, true));
        assertTrue(dpm.isPackageSuspended(BoxDevice.admin(app), A));
        assertFalse(dpm.isApplicationHidden(BoxDevice.admin(app), A));
        assertEquals(gray, BoxDevice.iconColor(BoxDevice.shortcut(app, A + "/*", true)));
        assertTrue(sm.freezePackage(A, false));
        assertFalse(dpm.isPackageSuspended(BoxDevice.admin(app), A));
        assertEquals(Color.RED, BoxDevice.iconColor(BoxDevice.shortcut(app, A + "/*", true)));
    }

    /** Job 6: five boxed apps are kept across a restart; the sixth is refused with the licence dialog. */
    @Test
    public void fiveAppsBoxFreeThenLicence() {
        DevicePolicyManager dpm = BoxDevice.deviceOwner(app);
        // Installs six packages, A + 0 through A + 5, for example org.t2.alpha5, one more than the
        // five boxed below.
        for (int i = 0; i < 6; i++) {
            BoxDevice.install(app, A + i, true);
        }
        for (int i = 0; i < 5; i++) {
            SafeManager.getInstance().addControlApp(app, A + i);
            assertTrue(SafeManager.getInstance().freezePackageOnly(A + i, true));
        }
        // The restart sequence: Fresh.app drops the singletons and reruns onCreate, and
        // updateInstance and initBase rebuild SafeManager from saved state. A count of 5 therefore
        // shows that the box list was persisted.
        Fresh.app();
        SafeManager.updateInstance();
        SafeManager.getInstance().initBase(app);
        assertEquals(5, SafeManager.getInstance().getBoxAppCount());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // forPicker is true because the sixth app is offered from the picker, where the row reads
        // add-to-box.
        View row = showControlDialog(main, A + 5, true);
        assertEquals("添加到灰匣中", text(row, R.id.tv_add_box));
        row.findViewById(R.id.vg_add_box).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("提示：普通版可以隔离5个应用"));
        // A refused sixth app must stay unboxed and visible; only the licence dialog appears.
        assertFalse(SafeManager.getInstance().isControlApp(A + 5));
        assertFalse(dpm.isApplicationHidden(BoxDevice.admin(app), A + 5));

        // Removal is checked after a restart too, so it must be saved, not only held in memory.
        SafeManager.getInstance().removeControlApp(app, A + 0);
        Fresh.app();
        SafeManager.updateInstance();
        SafeManager.getInstance().initBase(app);
        assertEquals(4, SafeManager.getInstance().getBoxAppCount());
        assertFalse(SafeManager.getInstance().isControlApp(A + 0));
    }

    /** Job 5: after the box panel of the main screen is dragged, sort mode turns the drag off and touches reach its views again. */
    @Test
    public void afterAPanelDragSortModeTouchesReachItsViews() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This layout is inflated apart from the activity's content and sized to 480 by 800, so
        // the touch points below land inside the panel.
        View root = LayoutInflater.from(main).inflate(R.layout.activity_main, null);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        BoxLinearLayout box = root.findViewById(R.id.mBoxLayout);
        box.setResize(true);
        List<Integer> seen = new ArrayList<>();
        // The listener records each action and returns false, because add returns true and &&
        // false yields false, so it never consumes the touch.
        root.findViewById(R.id.mTitleView).setOnTouchListener((v, e) -> seen.add(e.getActionMasked()) && false);
        // Each step is an action and a y coordinate at x 100; y goes from 20 to 40, a 20-pixel
        // drag on the panel.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 40}}) {
            box.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 100, step[1], 0));
        }
        box.setDragEnabled(false);
        seen.clear();
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // After setDragEnabled(false), a fresh DOWN must reach the title view exactly once, so the
        // panel no longer takes the touch.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN), seen);
    }

    /** Job 6: an app installed while no filter or search is on shows once in its picker tab. */
    @Test
    public void appAddedToThePickerShowsOnce() throws Exception {
        BoxDevice.install(app, A, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.setContentView(R.layout.activity_main);
        // getDeclaredMethod with no parameter types finds only a no-argument initView; a changed
        // signature makes this throw NoSuchMethodException.
        Method initView = MainActivity.class.getDeclaredMethod("initView");
        initView.setAccessible(true);
        initView.invoke(main);
        // Tab 0 gets an empty backing list, so the size check at the end counts only the app added
        // here.
        main.getAppTable().put(0, new ArrayList<App>());
        AppFragment tab = BaseFragment.newInstance(AppFragment.class, 0);
        // commitNow attaches the fragment at once, so tab.getView() is non-null in the next steps.
        main.getSupportFragmentManager().beginTransaction().add(tab, null).commitNow();

        tab.addApp(AppManager.makeApp(A));
        RecyclerView list = tab.getView().findViewById(R.id.mListView);
        // One adapter row and one table entry show that addApp did not insert A twice.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, main.getAppTable().get(0).size());
    }

    /**
     * Returns the last view added through the WindowManager, the add-box overlay, or null once
     * none remain; the close checks rely on that null.
     */
    private static View addBoxWindow(MainApp app) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /**
     * Package broadcasts carry the package in a package: URI; idling runs the receivers before
     * this returns.
     */
    private void sendPackage(String action, String pkg, boolean allUsers) {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        intent.putExtra("android.intent.extra.REMOVED_FOR_ALL_USERS", allUsers);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 22: in a new process, a newly installed app brings up the add-box window; yes boxes it beside the saved ones and tells the main screen. */
    @Test
    public void newAppInstalledYesAddsItToTheBox() {
        BoxDevice.deviceOwner(app);
        BoxDevice.install(app, A, true);
        SafeManager.getInstance().addControlApp(app, A);
        // The preference is saved and the app then restarted, so auto-add is on from start, as in
        // a new process.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_auto_add_to_box), true).commit();
        Fresh.app();
        // The service is created after A's install, so A counts as present at start and only B is
        // new.
        Robolectric.buildService(PackageManagerService.class).create();

        // B is installed before its broadcast, so the window can read its label for the message.
        BoxDevice.install(app, B, true);
        sendPackage(Intent.ACTION_PACKAGE_ADDED, B, false);
        View window = addBoxWindow(app);
        assertEquals("是否添加应用到灰匣中？", text(window, R.id.tv_title));
        assertEquals("App beta", text(window, R.id.tv_message));
        window.findViewById(R.id.bn_positive).performClick();

        assertNull(addBoxWindow(app));
        // The last broadcast must be ACTION_ADD_BOX for B, addressed to this app's own package.
        Intent added = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ActionID.ACTION_ADD_BOX, added.getAction());
        assertEquals(B, added.getStringExtra("package"));
        assertEquals(app.getPackageName(), added.getPackage());
        // After a restart the saved list reads A then B, so B was appended beside A rather than
        // replacing it.
        Fresh.app();
        SafeManager.getInstance().initBase(app);
        assertEquals(Arrays.asList(A, B), SafeManager.getInstance().getControlApps());
    }

    /** Job 22 rules: only a new install asks (not an app present at start, nor an update); no leaves it out; auto-add off stops the service. */
    @Test
    public void addBoxWindowOnlyForNewInstalls() {
        BoxDevice.deviceOwner(app);
        BoxDevice.install(app, A, true);
        // Auto-add was not switched on in this test, so the service is expected to stop itself on
        // create.
        ServiceController<PackageManagerService> off = Robolectric.buildService(PackageManagerService.class).create();
        assertTrue(shadowOf(off.get()).isStoppedBySelf());

        // This second service sees auto-add on through the Config field, not through the
        // preference.
        Config.autoAddToBox = true;
        Robolectric.buildService(PackageManagerService.class).create();
        sendPackage(Intent.ACTION_PACKAGE_ADDED, A, false);
        assertNull(addBoxWindow(app));
        BoxDevice.install(app, B, true);
        Intent update = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + B));
        // EXTRA_REPLACING marks the broadcast as an update, which must not ask.
        update.putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(addBoxWindow(app));

        // A removal for all users followed by an add counts as a new install, so the window
        // appears; the negative button closes it without boxing A.
        sendPackage(Intent.ACTION_PACKAGE_REMOVED, A, true);
        sendPackage(Intent.ACTION_PACKAGE_ADDED, A, false);
        addBoxWindow(app).findViewById(R.id.bn_negative).performClick();
        assertNull(addBoxWindow(app));
        assertFalse(SafeManager.getInstance().isControlApp(A));
    }

    /** Job 22: the main screen's package listener takes a new app before its picker tabs exist. */
    @Test
    public void mainScreenTakesAnAppAddedBeforeThePickerIsBuilt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoxDevice.install(app, B, true);
        // The test has no assertion: it passes when onPackageChanged throws nothing before the
        // picker tabs exist.
        main.onPackageChanged(Intent.ACTION_PACKAGE_ADDED, B, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + B)));
    }

    /** Rule: an app reads as frozen when hidden, suspended or disabled by the user; an unknown package reads as none. */
    @Test
    public void appStateReadsHiddenSuspendedDisabled() {
        BoxDevice.install(app, A, true);
        BoxDevice.install(app, B, true);
        PackageManager pm = app.getPackageManager();
        assertFalse(SafeManager.isPackageFreeze(A));

        // The test expects bit 1 of privateFlags to read as hidden and to make the App frozen.
        shadowOf(pm).getInternalMutablePackageInfo(A).applicationInfo.privateFlags |= 1;
        assertTrue(AppManager.isPackageHidden(A));
        assertTrue(AppManager.makeApp(A).isFreeze);
        // The hidden bit is cleared first, so the suspended checks below see FLAG_SUSPENDED alone.
        shadowOf(pm).getInternalMutablePackageInfo(A).applicationInfo.privateFlags &= ~1;
        shadowOf(pm).getInternalMutablePackageInfo(A).applicationInfo.flags |= ApplicationInfo.FLAG_SUSPENDED;
        assertTrue(AppManager.isPackageSuspend(A));
        assertFalse(AppManager.isPackageHidden(A));
        assertTrue(SafeManager.isPackageFreeze(A));

        pm.setApplicationEnabledSetting(B, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertFalse(AppManager.isPackageDisabled(B));
        // A user-disabled app reads as hidden through SafeManager. makeApp marks it disabled and
        // frozen, but not hidden or suspended.
        pm.setApplicationEnabledSetting(B, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertTrue(AppManager.isPackageDisabled(B));
        assertTrue(SafeManager.isPackageHidden(B));
        App b = AppManager.makeApp(B);
        assertTrue(b.isDisabled && b.isFreeze && !b.isHidden && !b.isSuspended);

        // A package that was never installed reads as not frozen instead of throwing.
        assertFalse(SafeManager.isPackageFreeze("org.t2.missing"));
    }
}
