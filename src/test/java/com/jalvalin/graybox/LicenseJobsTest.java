/*
 * Checks the licence flow on a device-owner test device: the licence screen's device-id display,
 * copy, QR and buy dialogs, and that every way of entering a key refuses one that is not valid.
 * Each entry path (typed, pasted, scanned, imported) must end in the same refused state, which
 * `assertStillUnlicensed` checks in one place. `LicenseManager` is also called directly for key
 * checking, id formatting and the box-limit prompt. `setUp` gives every test a fresh app with a
 * device id, and later tests compare screen text against `LicenseManager.formatDeviceId` of that
 * id.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.DAReceiver;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.LicenseActivity;
import com.jalvalin.graybox.ui.activity.ScanActivity;
import com.jalvalin.graybox.widget.TitleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/**
 * The Robolectric runner lets activities, dialogs, toasts and the clipboard run on the JVM, so UI
 * results can be read straight from views and shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseJobsTest {
    /**
     * This is the toast text the tests expect whenever a key is rejected, whatever path delivered
     * it.
     */
    private static final String REFUSED = "解锁失败：无效授权";
    private MainApp app;
    private String deviceId;

    @Before
    public void setUp() {
        // The device-owner setup has to come before `getDeviceId`, because the id read here is the
        // one the licence screen shows and that a valid key would have to match.
        app = Fresh.app();
        Fresh.deviceOwnerWithId(app);
        deviceId = SafeManager.getInstance().getDeviceId();
    }

    /**
     * Runs the tasks posted to the main looper, such as dialog dismissal and activity starts, so
     * their effects are visible before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast assumes the latest dialog is an androidx `AlertDialog`, and it throws if some other
     * dialog type was shown last.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * `String.valueOf` turns a null `CharSequence` into "null" instead of throwing, so a missing
     * text fails the comparison rather than crashing the test.
     */
    private static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    /**
     * A rejected key must leave four things unchanged: the refusal toast is shown, the manager is
     * not licensed, no `license_key` is stored, and the layout still shows the not-licensed group
     * and hides the licensed one.
     */
    private static void assertStillUnlicensed(Activity activity) {
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseManager.getInstance().isLicense());
        assertNull(Config.getString("license_key", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vg_no_vip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vg_is_vip).getVisibility());
    }

    @Test
    public void licenceScreenShowsCopiesAndEncodesTheDeviceIdAndTellsHowToBuy() {
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        String formatted = LicenseManager.formatDeviceId(deviceId);
        assertEquals(formatted, text(activity.findViewById(R.id.tv_device_id)));
        assertEquals(app.getString(R.string.vip_title_no),
                String.valueOf(((TitleView) activity.findViewById(R.id.mTitleView)).getRawTextView().getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vg_no_vip).getVisibility());

        // The copy button puts the raw id on the clipboard, not the grouped form shown on screen.
        activity.findViewById(R.id.bn_copy_device_id).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(deviceId, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        assertEquals("复制完成", ShadowToast.getTextOfLatestToast());

        // The QR dialog repeats the formatted id and must have a drawable set on its image view.
        activity.findViewById(R.id.bn_view_device_id_qrcode).performClick();
        AlertDialog qr = latestDialog();
        assertEquals(formatted, text(qr.findViewById(R.id.tv_device_id)));
        assertNotNull(((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable());

        // The buy dialog's message has to carry both the price and the formatted id, so the buyer
        // can quote the id.
        activity.findViewById(R.id.bn_buy).performClick();
        String buy = text(latestDialog().findViewById(android.R.id.message));
        assertTrue(buy.contains("￥19.9"));
        assertTrue(buy.contains(formatted));
    }

    @Test
    public void enteredOrPastedKeyIsRefusedAndAnEmptyOneIsNotTried() {
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        activity.findViewById(R.id.bn_input_key).performClick();
        AlertDialog dialog = latestDialog();
        // Confirming an empty field only shows the empty-key toast and leaves the dialog open; no
        // key check runs.
        dialog.findViewById(R.id.bn_ok).performClick();
        assertEquals("key不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The clipboard holds well-formed Base64 that is not a key for this device, so this checks
        // that paste copies the text verbatim and that a syntactically plausible key is still
        // refused.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(null, "MTIzNDU2Nzg5MA=="));
        dialog.findViewById(R.id.bn_paste).performClick();
        assertEquals("MTIzNDU2Nzg5MA==", text(dialog.findViewById(R.id.et_key)));
        dialog.findViewById(R.id.bn_ok).performClick();
        // A non-empty key closes the dialog even when it is refused.
        assertFalse(dialog.isShowing());
        assertStillUnlicensed(activity);
    }

    @Test
    public void scannedOrImportedKeyIsRefused() throws Exception {
        // Adding an external dir and allowing `MANAGE_EXTERNAL_STORAGE` lets the activity get past
        // its storage check, so the scan and import buttons actually launch their pickers.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();

        activity.findViewById(R.id.bn_scan_active).performClick();
        // Shadows record the result request instead of running `ScanActivity`, and `receiveResult`
        // hands back a scan result with the matching request code.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // Scanning the bare device id must not license: the key has to be something other than the
        // id itself.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", deviceId));
        assertStillUnlicensed(activity);
        // The toast is reset so the import check below cannot pass on the toast left over from the
        // scan.
        ShadowToast.reset();

        // The temp file holds plain text, so the import reads a readable file whose content is not
        // a key.
        File keyFile = File.createTempFile("graybox", ".key");
        keyFile.deleteOnExit();
        Files.write(keyFile.toPath(), "not-a-key".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.bn_import_key).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A `file:` Uri is returned as the picked document, and the activity reads the key from
        // it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keyFile)));
        assertStillUnlicensed(activity);
    }

    @Test
    public void onlyAKeyDecryptingToTheDeviceIdLicenses() {
        LicenseManager licence = LicenseManager.getInstance();
        // The fixed seed 7 makes the 128 random bytes the same on every run, so a failure can be
        // reproduced.
        byte[] block = new byte[128];
        new Random(7).nextBytes(block);
        // The candidates cover null, empty, non-Base64 text, Base64 of plain words, the raw id,
        // the id Base64-encoded, and Base64 of random bytes; none of them may pass
        // `isLicenseFromKey`.
        for (String key : new String[]{null, "", "garbage!", "bm90IGEga2V5", deviceId,
                Base64.encodeToString(deviceId.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                Base64.encodeToString(block, Base64.NO_WRAP)}) {
            // The key is the assert message, so a failure names the candidate that passed.
            assertFalse(key, licence.isLicenseFromKey(key));
        }
        // A bad key already saved in `Config` must not license the app when `init` reloads it.
        Config.put("license_key", "bm90IGEga2V5");
        licence.init();
        assertFalse(licence.isLicense());
    }

    @Test
    public void deviceIdIsFormattedInGroupsOfFour() {
        // Ids are split into groups of four joined by single spaces. For example, ten characters
        // "ABCDEFGHIJ" become "ABCD EFGH IJ", with a shorter last group, and eight characters give
        // two groups with no trailing space.
        assertEquals("ABCD EFGH IJ", LicenseManager.formatDeviceId("ABCDEFGHIJ"));
        assertEquals("1234 5678", LicenseManager.formatDeviceId("12345678"));
        assertEquals("1234", LicenseManager.formatDeviceId("1234"));
        // A null id yields null instead of throwing.
        assertNull(LicenseManager.formatDeviceId(null));
    }

    @Test
    public void boxLimitGateShowsItsReasonAndLeadsToTheLicenceScreen() {
        Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // A one-element array lets the lambda record that the dismiss listener ran.
        boolean[] dismissed = {false};
        // `alertLicense` returns true when it shows the prompt, and the dialog message starts with
        // the given reason followed by a newline.
        assertTrue(LicenseManager.alertLicense(activity, "提示：普通版可以隔离5个应用", d -> dismissed[0] = true));
        AlertDialog dialog = latestDialog();
        assertTrue(text(dialog.findViewById(android.R.id.message)).startsWith("提示：普通版可以隔离5个应用\n"));

        // The positive button needs a looper idle before the `LicenseActivity` start is recorded
        // and the dismiss listener has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dismissed[0]);
    }
}
