/*
 * Checks how the working mode and the admin flag choose and persist the privileged backend. The
 * mode number set through `GrayBoxManager` decides which `SafeManager` subclass `updateInstance`
 * installs, and the setters write both values to default shared preferences, which a fresh app
 * start is expected to read back. The setup screen tests drive `AuthorityActivity`: admin-only
 * setup must save mode 0 and restart into `MainActivity`, while missing or unready shell modes
 * must only show a message and change nothing.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.safe.AdbShellManager;
import com.jalvalin.graybox.safe.DAReceiver;
import com.jalvalin.graybox.safe.DpmManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.RootManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.ShizukuManager;
import com.jalvalin.graybox.ui.activity.AuthorityActivity;
import com.jalvalin.graybox.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/**
 * Each test starts from `Fresh.app()`, whose initial state the assertions expect to be mode 0 with
 * admin mode off.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeRulesTest {

    private MainApp app;

    @Before
    public void setUp() {
        app = Fresh.app();
    }

    @Test
    public void updateInstancePicksManagerByMode() {
        // The two arrays are read in pairs: mode 7 gives `DpmManager`, 1 gives `RootManager`, 2
        // gives `ShizukuManager` and 3 gives `AdbShellManager`. The final 1 checks that switching
        // back after 3 rebuilds a `RootManager`.
        int[] modes = {7, 1, 2, 3, 1};
        Class<?>[] managers = {DpmManager.class, RootManager.class, ShizukuManager.class,
                AdbShellManager.class, RootManager.class};
        for (int i = 0; i < modes.length; i++) {
            GrayBoxManager.setWorkingMode(modes[i]);
            SafeManager.updateInstance();
            assertEquals("mode " + modes[i], managers[i], SafeManager.getInstance().getClass());
        }
        // Calling `updateInstance` again with an unchanged mode must keep the same object, not
        // build a new one.
        SafeManager kept = SafeManager.getInstance();
        SafeManager.updateInstance();
        assertSame(kept, SafeManager.getInstance());
    }

    @Test
    public void configReloadsSavedModeAndAdminFlag() {
        // These are the defaults of a fresh app, checked first so the reload below cannot pass by
        // accident.
        assertEquals(0, GrayBoxManager.getWorkingMode());
        assertFalse(GrayBoxManager.isAdminModeEnabled());
        GrayBoxManager.setWorkingMode(2);
        GrayBoxManager.setAdminModeEnabled(true);
        // The setters persist through the default preferences under `working_mode` and
        // `admin_mode_enabled`.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(2, prefs.getInt("working_mode", -1));
        assertTrue(prefs.getBoolean("admin_mode_enabled", false));

        // Only the in-memory `Config` fields are cleared. The values that come back after
        // `Fresh.app()` can therefore only have been read from the saved preferences.
        Config.workingMode = 0;
        Config.adminModeEnabled = false;
        Fresh.app();
        assertEquals(2, GrayBoxManager.getWorkingMode());
        assertTrue(GrayBoxManager.isAdminModeEnabled());
    }

    @Test
    public void workingAndShellModeFlags() {
        // With mode 0 and admin off nothing is working. Admin mode alone makes working true, but
        // it does not count as shell mode.
        assertFalse(GrayBoxManager.isWorkingEnabled());
        GrayBoxManager.setAdminModeEnabled(true);
        assertTrue(GrayBoxManager.isWorkingEnabled());
        assertFalse(GrayBoxManager.isShellModeEnabled());
        GrayBoxManager.setAdminModeEnabled(false);
        // Modes 1 and 3 count as shell modes and enable working even with admin off.
        for (int mode : new int[]{1, 3}) {
            GrayBoxManager.setWorkingMode(mode);
            assertTrue(GrayBoxManager.isShellModeEnabled());
            assertTrue(GrayBoxManager.isWorkingEnabled());
        }
        // The out-of-range values -1 and 4 enable neither shell mode nor working.
        for (int mode : new int[]{-1, 4}) {
            GrayBoxManager.setWorkingMode(mode);
            assertFalse(GrayBoxManager.isShellModeEnabled());
            assertFalse(GrayBoxManager.isWorkingEnabled());
        }
    }

    @Test
    public void adminOnlySetupSavesModeZeroWithOwner() {
        // Making `DAReceiver` both active admin and device owner is what lets the admin-only setup
        // succeed.
        ComponentName admin = new ComponentName(app, DAReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Confirming with no shell mode chosen saves mode 0 with admin on, switches to
        // `DpmManager` and restarts into `MainActivity` through the application context.
        AuthorityActivity activity = agreedAuthority();
        activity.findViewById(R.id.bn_ok).performClick();
        assertEquals(0, GrayBoxManager.getWorkingMode());
        assertTrue(GrayBoxManager.isAdminModeEnabled());
        assertEquals(DpmManager.class, SafeManager.getInstance().getClass());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void setupRefusesMissingOrUnreadyModes() throws Exception {
        // Binding port 0 picks a free port, and closing it at once leaves a port number with
        // nothing listening. Storing it as `graybox_server_port` makes the adb mode find no
        // server.
        try (ServerSocket closed = new ServerSocket(0)) {
            Settings.Global.putInt(app.getContentResolver(), "graybox_server_port", closed.getLocalPort());
        }
        AuthorityActivity activity = agreedAuthority();
        // Confirming with nothing chosen is refused with the choose-a-mode message.
        activity.findViewById(R.id.bn_ok).performClick();
        assertEquals("请至少选择一种模式", latestMessage());

        // Enabling the shell group and then choosing Shizuku is refused because the package is not
        // installed. Choosing adb is refused with the `start.sh` command, since nothing answers on
        // the stored port.
        activity.findViewById(R.id.vg_shell_mode).performClick();
        activity.findViewById(R.id.vg_mode_shizuku).performClick();
        assertEquals("未安装 Shizuku，请先下载安装", latestMessage());
        activity.findViewById(R.id.vg_mode_adb).performClick();
        assertTrue(latestMessage(), latestMessage().contains(
                "adb shell sh /sdcard/Android/data/com.jalvalin.graybox/files/start.sh"));
        // Both refused choices leave their radio buttons unchecked.
        assertFalse(((RadioButton) activity.findViewById(R.id.rb_mode_shizuku)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.rb_mode_adb)).isChecked());

        // Shell mode with no concrete mode selected is refused, nothing is enabled and no restart
        // is started.
        activity.findViewById(R.id.bn_ok).performClick();
        assertEquals("请选择Shell模式", latestMessage());
        assertFalse(GrayBoxManager.isWorkingEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Setting `is_agree` beforehand keeps `AuthorityActivity` on the mode setup rather than the
     * agreement step.
     */
    private AuthorityActivity agreedAuthority() {
        Config.put("is_agree", true);
        return Robolectric.buildActivity(AuthorityActivity.class).setup().get();
    }

    /**
     * Idles first, because the dialogs are shown through posted tasks; it then reads the standard
     * `android.R.id.message` view.
     */
    private static String latestMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
