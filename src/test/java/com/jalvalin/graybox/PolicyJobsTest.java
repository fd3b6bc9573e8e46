/*
 * Runs the per-app permission and app-op screens, the APK installer screen and the freezing
 * service end to end under Robolectric. Apps are faked with `install`, and screen lists load
 * asynchronously, so tests poll with `waitFor` and lay the list out before reading row 0, then
 * pick actions from the popup menu through `pickMenuItem`. On an unlicensed device, policy-level
 * edits and app-op edits must stop at the licence dialog. The service tests start `GrayBoxService`
 * by hand through `startBoxService`, send screen and home broadcasts, and observe freezing as the
 * device-policy hidden flag of `BOXED`.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.permission.AppOp;
import com.jalvalin.graybox.permission.AppOpsManagerEx;
import com.jalvalin.graybox.safe.DAReceiver;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.GrayBoxService;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.AppOpsActivity;
import com.jalvalin.graybox.ui.activity.InstallPackageActivity;
import com.jalvalin.graybox.ui.activity.PermissionPolicyActivity;
import com.jalvalin.graybox.widget.TitleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PolicyJobsTest {
    /**
     * `BOXED` is the package put under control for the freeze tests; it counts as frozen once
     * `dpm` reports it hidden.
     */
    private static final String BOXED = "com.example.boxed";
    private MainApp app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = Fresh.app();
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(app, DAReceiver.class);
    }

    private void deviceOwnerMode() {
        Fresh.deviceOwnerWithId(app);
    }

    /**
     * Registers a fake installed app with the requested permissions. Its `nonLocalizedLabel`
     * becomes the "Label of ..." title checked on the app-ops screen.
     */
    private void install(String pkg, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Label of " + pkg;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The lists fill from background work posted back to the main looper, so this polls up to 500
     * times at 10 ms (about 5 s) for a non-empty adapter. It does not fail on timeout; the
     * caller's assertions catch that.
     */
    private static void waitFor(ListView list) throws InterruptedException {
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            idle();
        }
        // A ListView creates no child rows until it is measured and laid out, so this 1080x1920
        // layout is what makes `getChildAt(0)` non-null for `rowState`.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * The drop-down menus appear as a popup window whose list holds `MenuItem`s. The item is
     * matched by id rather than position, clicked, and the looper is idled so the action runs
     * before returning.
     */
    private void pickMenuItem(int id) {
        ListView menu = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no entry in the shown menu has the requested id.
        throw new AssertionError("no menu item " + id);
    }

    /**
     * A depth-first search that returns the first ListView in the view tree, or null when there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the state label of the first visible row, which needs a prior `waitFor` layout.
     */
    private static String rowState(ListView list) {
        return String.valueOf(((TextView) list.getChildAt(0).findViewById(R.id.tv_state)).getText());
    }

    /**
     * The licence prompt is recognised by the title of the latest dialog, which must still be
     * showing.
     */
    private static String licenceDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return String.valueOf(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    @Test
    public void permissionPolicyOfOneAppDeniesAndKeepsPolicyStatesBehindLicence() throws Exception {
        deviceOwnerMode();
        // The permission is registered as dangerous so that the policy screen lists it for the
        // app.
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(camera);
        install("com.example.cam", Manifest.permission.CAMERA);

        // This screen takes its package from the `packageName` extra, while `AppOpsActivity` uses
        // `package`. `permissionScreensCloseWithoutTheirPackageExtra` relies on that difference.
        Activity activity = Robolectric.buildActivity(PermissionPolicyActivity.class,
                new Intent(app, PermissionPolicyActivity.class).putExtra("packageName", "com.example.cam")).setup().get();
        ListView list = activity.findViewById(R.id.mListView);
        waitFor(list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("允许", rowState(list));
        // A plain deny works without a licence and changes the row from allowed to denied.
        list.getChildAt(0).findViewById(R.id.ib_drop).performClick();
        pickMenuItem(R.id.mi_deny);
        assertEquals("拒绝", rowState(list));

        // The policy-level deny must stop at the licence dialog, leaving the row and the DPM grant
        // state unchanged.
        list.getChildAt(0).findViewById(R.id.ib_drop).performClick();
        pickMenuItem(R.id.mi_policy_deny);
        assertEquals("注册", licenceDialogTitle());
        assertEquals("拒绝", rowState(list));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, "com.example.cam", Manifest.permission.CAMERA));

        // The overflow menu's app-ops entry opens `AppOpsActivity` for the same package under its
        // `package` extra.
        activity.findViewById(R.id.mMenuButton).performClick();
        pickMenuItem(R.id.mi_app_ops);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppOpsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.cam", next.getStringExtra("package"));
    }

    @Test
    public void appOpsOfOneAppListsOpsAndEditsAreBehindLicence() throws Exception {
        deviceOwnerMode();
        install("com.example.cam", Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(AppOpsActivity.class,
                new Intent(app, AppOpsActivity.class).putExtra("package", "com.example.cam")).setup().get();
        ListView list = activity.findViewById(R.id.mListView);
        waitFor(list);
        assertEquals("Label of com.example.cam",
                String.valueOf(((TitleView) activity.findViewById(R.id.mTitleView)).getRawTextView().getText()));
        assertTrue(list.getAdapter().getCount() > 0);

        // Unlike the permission screen, even a plain deny of an app op requires the licence.
        list.getChildAt(0).findViewById(R.id.ib_drop).performClick();
        pickMenuItem(R.id.mi_deny);
        assertEquals("注册", licenceDialogTitle());
    }

    @Test
    public void appOpsInRootModeShowTheModeOfASetOp() throws Exception {
        // In root mode the app-op states come from the package's `appops` file under
        // `BoxDevice.stubPackage`. One op is set to deny there, and it is expected as the first
        // row, showing the denied state.
        BoxDevice.rootMode();
        install("com.example.cam");
        Files.write(new File(BoxDevice.stubPackage("com.example.cam"), "appops").toPath(),
                "READ_DEVICE_IDENTIFIERS: deny\n".getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(AppOpsActivity.class,
                new Intent(app, AppOpsActivity.class).putExtra("package", "com.example.cam")).setup().get();
        ListView list = activity.findViewById(R.id.mListView);
        waitFor(list);
        assertEquals(AppOpsManagerEx.OPSTR_READ_DEVICE_IDENTIFIERS, ((AppOp) list.getAdapter().getItem(0)).opstr);
        assertEquals("拒绝", rowState(list));
    }

    @Test
    public void permissionScreensCloseWithoutTheirPackageExtra() {
        deviceOwnerMode();
        assertTrue(Robolectric.buildActivity(PermissionPolicyActivity.class,
                new Intent(app, PermissionPolicyActivity.class).putExtra("package", "com.example.cam")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(AppOpsActivity.class,
                new Intent(app, AppOpsActivity.class).putExtra("packageName", "com.example.cam")).setup().get().isFinishing());
    }

    @Test
    public void installRefusedWhileTheAppIsNotInitialised() {
        Activity activity = Robolectric.buildActivity(InstallPackageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/tmp/x.apk")))).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("应用未初始化，请启动主程序",
                String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installShowsTheApkInfoOnceInitialised() throws Exception {
        deviceOwnerMode();
        // External storage and its access op are enabled so the installer can read the file Uri.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File apk = File.createTempFile("opened", ".apk");
        apk.deleteOnExit();
        // The build's packaged resources are copied into a `.apk` file, so the parsed label is
        // this app's own `app_name`.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Activity activity = Robolectric.buildActivity(InstallPackageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk))).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.app_name), String.valueOf(((TextView) activity.findViewById(R.id.tv_name)).getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bn_install).getVisibility());
    }

    /** Job 19 in root mode: an APK whose path holds a space is copied as one argument and installed. */
    @Test
    public void rootModeInstallsAnApkWhosePathHoldsASpace() throws Exception {
        deviceOwnerMode();
        BoxDevice.rootMode();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Both the directory name and the file name contain spaces, so the path passed to the root
        // install has spaces in two places.
        File apk = new File(Files.createTempDirectory("my apks").toFile(), "opened app.apk");
        apk.deleteOnExit();
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        // Ensures `/data/local/tmp` exists on the host file system before the install runs.
        new File("/data/local/tmp").mkdirs();

        Activity activity = Robolectric.buildActivity(InstallPackageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(apk))).setup().get();
        activity.findViewById(R.id.bn_install).performClick();
        TextView status = activity.findViewById(R.id.tv_status);
        // Installation runs off the main thread, so this polls up to 100 times at 100 ms (about 10
        // s) while the status still shows the in-progress text.
        for (int i = 0; i < 100 && "正在安装应用...".contentEquals(status.getText()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("安装成功", String.valueOf(status.getText()));
    }

    /**
     * Robolectric only records service starts, so this takes the intent that `startGrayBoxService`
     * recorded and runs the service's `onCreate` and `onStartCommand` by hand. `BOXED` is
     * installed and added to the controlled apps first, so there is something to freeze.
     */
    private GrayBoxService startBoxService() {
        install(BOXED);
        SafeManager.getInstance().addControlApp(app, BOXED);
        GrayBoxManager.startGrayBoxService(app);
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(GrayBoxService.class, started).create().startCommand(0, 1).get();
    }

    private boolean boxedHidden() {
        return dpm.isApplicationHidden(admin, BOXED);
    }

    @Test
    public void screenOffWithNoDelayFreezesTheBoxedAppsAndStopsTheService() {
        deviceOwnerMode();
        // With no delay, screen-off freezes the controlled apps at once and the service stops
        // itself.
        Config.freezeDelay = 0;
        GrayBoxService service = startBoxService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(boxedHidden());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void chargingRuleKeepsTheBoxedAppsWhileCharging() {
        deviceOwnerMode();
        Config.freezeDelay = 0;
        // When charging is set to be ignored and the battery reports charging, screen-off neither
        // freezes nor stops the service.
        Config.ignoreOnCharging = true;
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(true);
        GrayBoxService service = startBoxService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(boxedHidden());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenOnWithinTheDelayCancelsTheFreezeAndTheDelayThenFreezes() throws Exception {
        deviceOwnerMode();
        // With a one-second delay, screen-on before it elapses cancels the pending freeze.
        // Sleeping 1300 ms, past the delay, shows that nothing fires later.
        Config.freezeDelay = 1;
        startBoxService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Thread.sleep(1300);
        idle();
        assertFalse(boxedHidden());

        // A second screen-off does not freeze immediately. The loop waits up to 100 times 50 ms
        // (about 5 s) for the delayed freeze to land.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(boxedHidden());
        for (int i = 0; i < 100 && !boxedHidden(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(boxedHidden());
    }

    @Test
    public void serviceStoppedDuringTheDelayNeitherFreezesThenNorOnALaterScreenOff() throws Exception {
        deviceOwnerMode();
        Config.freezeDelay = 1;
        GrayBoxService service = startBoxService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Destroying the service while a freeze is pending must cancel it. The later zero-delay
        // screen-off shows that the destroyed service no longer reacts to broadcasts.
        service.onDestroy();
        Thread.sleep(1300);
        idle();
        assertFalse(boxedHidden());

        Config.freezeDelay = 0;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(boxedHidden());
    }

    @Test
    public void doubleHomePressFreezesButASinglePressDoesNot() {
        deviceOwnerMode();
        // A value of 2 here leads to a freeze only on the second of two home presses, not on a
        // single one.
        Config.freezeOnPressHome = 2;
        startBoxService();
        // The main looper clock is advanced 5 s after the service starts, before the first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A home press arrives as `ACTION_CLOSE_SYSTEM_DIALOGS` with the `reason` extra set to
        // "homekey".
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        app.sendBroadcast(home);
        idle();
        assertFalse(boxedHidden());
        // The second press comes 200 ms of looper time after the first, and that pair freezes the
        // boxed app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        app.sendBroadcast(home);
        idle();
        assertTrue(boxedHidden());
    }
}
