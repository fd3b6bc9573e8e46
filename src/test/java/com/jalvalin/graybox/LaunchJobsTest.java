/*
 * Robolectric tests of the first-run and setup flows, from the launcher's signature dialog to the
 * boot and device-admin receivers. Setup covers the privacy agreement, the working mode and each
 * way of becoming device owner: root through su, Shizuku, an adb command, an exported tool and a
 * script. Several flows finish off the main thread or through files in the directory named by
 * GRAYBOX_STUB_STATE, so tests poll with waitFor. They read the device_owner file there, then mark
 * the app as owner in the shadow DevicePolicyManager so that the screens see success. The tests
 * also read results from started intents, dialogs, the clipboard and default shared preferences.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.BootReceiver;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.PkgID;
import com.jalvalin.graybox.safe.DAReceiver;
import com.jalvalin.graybox.safe.DpmManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.RootManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.AuthorityActivity;
import com.jalvalin.graybox.ui.activity.DOAlertActivity;
import com.jalvalin.graybox.ui.activity.InitDeviceActivity;
import com.jalvalin.graybox.ui.activity.MainActivity;
import com.jalvalin.graybox.ui.activity.PrivacyActivity;
import com.jalvalin.graybox.widget.TitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import rikka.shizuku.Shizuku;
import stubs.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /**
     * Directory named by the environment; the device-owner requests made by the su and Shizuku
     * paths are expected to show up as the device_owner file in it.
     */
    private static final File STATE = new File(System.getenv("GRAYBOX_STUB_STATE"));
    private static final File OWNER = new File(STATE, "device_owner");
    /**
     * A package directory for the app inside that state; setUp makes sure it exists during each
     * test.
     */
    private static final File SELF = new File(STATE, "packages/com.jalvalin.graybox");
    /**
     * Exported files land here, and the export test deletes its targets first so their presence
     * proves a fresh write.
     */
    private static final File FILES = new File("/sdcard/Android/data/com.jalvalin.graybox/files");

    private MainApp app;
    /**
     * True only when this setUp created SELF, so tearDown removes just what the test made.
     */
    private boolean madeSelf;

    @Before
    public void setUp() {
        app = Fresh.app();
        // Clearing the file means a later non-empty read can only come from the current test.
        OWNER.delete();
        madeSelf = SELF.mkdirs();
    }

    @After
    public void tearDown() {
        // A null binder clears any Shizuku binder from the Shizuku test, because static state
        // outlives each test in the sandbox.
        Shizuku.onBinderReceived(null, app.getPackageName());
        OWNER.delete();
        if (madeSelf) SELF.delete();
    }

    @Test
    public void launcherShowsSignatureDialogAndCloses() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On this build the launcher shows the official-download message instead of continuing,
        // and its button closes the app without starting another screen.
        assertEquals("请从官方渠道下载本应用", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setupAgreesReadsPrivacyAndSavesRootMode() {
        AuthorityActivity activity = Robolectric.buildActivity(AuthorityActivity.class).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button opens the full policy page while the agreement dialog stays up for
        // the positive click below.
        privacy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertStarted(PrivacyActivity.class);
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        String text = ((TextView) page.findViewById(R.id.tv_content)).getText().toString();
        // The policy is rendered from HTML, so the title must appear and no raw heading tag may
        // remain.
        assertTrue(text, text.contains("灰匣隐私政策") && !text.contains("<h3>"));
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Config.getBoolean("is_agree", false));
        assertFalse(privacy.isShowing());

        activity.findViewById(R.id.vg_shell_mode).performClick();
        activity.findViewById(R.id.vg_mode_root).performClick();
        RadioButton root = activity.findViewById(R.id.rb_mode_root);
        // The radio button updates asynchronously, so the test polls instead of asserting straight
        // after the click.
        waitFor(root::isChecked);
        activity.findViewById(R.id.bn_ok).performClick();

        // Root mode is saved as working_mode 1 with admin mode off, and SafeManager is rebuilt as
        // a RootManager.
        assertEquals(1, prefs().getInt("working_mode", -1));
        assertFalse(prefs().getBoolean("admin_mode_enabled", true));
        assertTrue(SafeManager.getInstance() instanceof RootManager);
        assertTrue(activity.isFinishing());
        Intent restart = assertStarted(MainActivity.class);
        // MainActivity is restarted with CLEAR_TASK so the setup screens are not left in the back
        // stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Job 2 screens' title bar: with show_divider on, the title still takes the width beside the back button. */
    @Test
    public void titleBarDividerLeavesTheTitleItsWidth() {
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // A TitleView is built directly with show_divider set, in an activity context for its
        // theme.
        TitleView bar = new TitleView(page, Robolectric.buildAttributeSet().addAttribute(R.attr.show_divider, "true").build());
        // An exact 480 px width and an unspecified height, so the width arithmetic below is
        // checked alone.
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(480 - bar.getBackButton().getMeasuredWidth(), bar.getRawTextView().getMeasuredWidth());
    }

    @Test
    public void privacyRefusedClosesSetup() {
        AuthorityActivity activity = Robolectric.buildActivity(AuthorityActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Refusing the agreement closes setup and stores no is_agree.
        assertTrue(activity.isFinishing());
        assertFalse(Config.getBoolean("is_agree", false));
    }

    @Test
    public void deviceOwnerSetByRootThroughSu() throws Exception {
        AuthorityActivity activity = agreedAuthority();
        openDpmDialog(activity, R.id.rb_admin_root);
        // The su path completes off the main thread; the file gains content once the request
        // reaches the stub state.
        waitFor(() -> OWNER.length() > 0);
        // The request names the receiver as a fully qualified flattened component.
        assertEquals("com.jalvalin.graybox/com.jalvalin.graybox.safe.DAReceiver",
                new String(Files.readAllBytes(OWNER.toPath()), StandardCharsets.UTF_8).trim());
        // The shadow DevicePolicyManager is changed by hand here, standing in for the system
        // taking the request, so that the screen can observe success.
        makeDeviceOwner();
        CheckBox admin = activity.findViewById(R.id.cb_admin_mode);
        // The admin-mode checkbox ticks only after the activity notices the new device owner.
        waitFor(admin::isChecked);
    }

    @Test
    public void deviceOwnerSetByShizuku() {
        // A package entry flagged as installed makes the Shizuku option find Shizuku on the
        // device.
        PackageInfo shizuku = new PackageInfo();
        shizuku.packageName = PkgID.SHIZUKU;
        shizuku.applicationInfo = new ApplicationInfo();
        shizuku.applicationInfo.packageName = PkgID.SHIZUKU;
        shizuku.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(shizuku);
        ShizukuServer.install();
        AuthorityActivity activity = agreedAuthority();
        openDpmDialog(activity, R.id.rb_admin_shizuku);
        waitFor(OWNER::exists);
        makeDeviceOwner();
        // Success is seen when the latest dialog, the one holding tv_msg, has been dismissed.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest.findViewById(R.id.tv_msg) != null && !latest.isShowing();
        });
    }

    @Test
    public void deviceOwnerAdbCommandCopied() {
        AuthorityActivity activity = agreedAuthority();
        AlertDialog help = openDpmDialog(activity, R.id.rb_admin_adb);
        // The help dialog shows the short ".safe.DAReceiver" form, unlike the fully qualified one
        // the su path writes.
        String cmd = "adb shell dpm set-device-owner com.jalvalin.graybox/.safe.DAReceiver";
        assertEquals(cmd, ((TextView) help.findViewById(R.id.tv_open_do_cmd)).getText().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(cmd, clipboard());
    }

    @Test
    public void deviceOwnerToolsAndScriptExported() {
        File zip = new File(FILES, "灰匣激活器.zip");
        File script = new File(FILES, "set_dpm.sh");
        zip.delete();
        AuthorityActivity activity = agreedAuthority();
        AlertDialog tools = openDpmDialog(activity, R.id.rb_admin_tool);
        // The negative button exports the tool archive and shares it through a chooser wrapping a
        // send intent with a stream.
        tools.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(zip.length() > 0);

        script.delete();
        AlertDialog help = openDpmDialog(activity, R.id.rb_admin_script);
        // Opening the script option writes set_dpm.sh at once, before any button is pressed.
        assertTrue(script.isFile());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DpmManager.SET_DPM_SH, clipboard());
    }

    @Test
    public void deviceIdSavedThenMain() {
        // A set ANDROID_ID and the phone-state permission let the id be read without the Wi-Fi
        // fallback.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        InitDeviceActivity activity = Robolectric.buildActivity(InitDeviceActivity.class).setup().get();
        activity.findViewById(R.id.bn_get_device_id).performClick();
        assertTrue(SafeManager.getInstance().hasDeviceId());
        assertTrue(activity.isFinishing());
        assertStarted(MainActivity.class);
    }

    @Test
    public void deviceIdWithWifiOffAsksToOpenWifi() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        InitDeviceActivity activity = Robolectric.buildActivity(InitDeviceActivity.class).setup().get();
        activity.findViewById(R.id.bn_get_device_id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("获取失败，请开启WIFI，系统将尝试再次获取", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
        // Opening Wi-Fi settings keeps the activity, so the user can come back and retry; nothing
        // is saved yet.
        assertFalse(SafeManager.getInstance().hasDeviceId());
    }

    @Test
    public void bootReinitStaysBehindSignatureCheck() {
        // Mode 1 and a stored id make base init count as finished before the boot broadcast.
        GrayBoxManager.setWorkingMode(1);
        Config.put("device_id", "1234567890");
        assertTrue(SafeManager.getInstance().isBaseInitFinish());
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The manifest must route BOOT_COMPLETED to BootReceiver, or the broadcast below would
        // test nothing.
        assertEquals(BootReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        app.sendBroadcast(boot);
        idle();
        // After boot the manager must still be a DpmManager, with no service started, even though
        // mode 1 is saved.
        assertEquals(DpmManager.class, SafeManager.getInstance().getClass());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adminEnabledWithoutModeOpensDoAlert() {
        makeDeviceOwner();
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        // No working mode has been saved since Fresh.app(), so enabling the admin opens the alert.
        new DAReceiver().onReceive(app, enabled);
        Intent alert = assertStarted(DOAlertActivity.class);
        // The start comes from a receiver context, so NEW_TASK is required.
        assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        DOAlertActivity doAlert = Robolectric.buildActivity(DOAlertActivity.class, alert).setup().get();
        assertTrue(doAlert.findViewById(R.id.bn_ok).getHeight() > 0);
        doAlert.findViewById(R.id.bn_ok).performClick();
        assertStarted(AuthorityActivity.class);

        // Once admin mode is saved as enabled, the same broadcast starts nothing.
        GrayBoxManager.setAdminModeEnabled(true);
        new DAReceiver().onReceive(app, enabled);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private AuthorityActivity agreedAuthority() {
        // The agreement is stored first, which the privacy dialog would otherwise record, so setup
        // opens ready for a mode choice.
        Config.put("is_agree", true);
        return Robolectric.buildActivity(AuthorityActivity.class).setup().get();
    }

    private AlertDialog openDpmDialog(AuthorityActivity activity, int row) {
        // The admin-mode row opens a chooser dialog; picking a row must close it.
        activity.findViewById(R.id.vg_admin_mode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(row).performClick();
        assertFalse(dialog.isShowing());
        // Idling lets the option's follow-up dialog show, and that dialog, not the chooser, is
        // returned.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void makeDeviceOwner() {
        ComponentName admin = new ComponentName(app, DAReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Same shadow state as Fresh.deviceOwner, but no mode is saved, so the app sees owner
        // rights it has not yet set up.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    private Intent assertStarted(Class<?> cls) {
        // Each call takes the next intent off the started-activity queue, so repeated calls check
        // starts in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; if nothing was copied, getPrimaryClip gives
        // null and this throws.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 25 s. Each round drains the main looper and then sleeps 20 ms, so work
        // on other threads and the callbacks it posts can both complete.
        long end = System.currentTimeMillis() + 25000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
