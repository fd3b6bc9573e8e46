/*
 * Keeps the app's license key, checks it against this device, and shows the dialogs that ask for a
 * purchase or show the device ID. init loads the key from the app config and falls back to a
 * global system setting, and updateKey writes it back to both stores. isLicense decrypts the
 * cached key with the embedded public key and compares the result with the device ID from
 * SafeManager, so it reports false until init or updateKey has set a key. alertLicense uses
 * isLicense to decide whether to show the upgrade prompt. formatDeviceId and makeDeviceIdQRCode
 * present the device ID so the user can pass it on when buying a key.
 */
package com.jalvalin.graybox.license;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.GlobalManager;
import com.jalvalin.graybox.common.SystemSettings;
import com.jalvalin.graybox.encrypt.RSAHelper;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.ui.activity.LicenseActivity;
import com.jalvalin.graybox.utils.EncodingHandler;

public class LicenseManager {

    /**
     * Cached key; null until init or updateKey runs, and every license check reads this value
     * rather than the stores.
     */
    private String mLicenseKey;
    private static LicenseManager instance;

    private LicenseManager() {
    }

    /**
     * Creates the single instance lazily under the class lock, so concurrent first calls share one
     * object.
     */
    public static LicenseManager getInstance() {
        synchronized (LicenseManager.class) {
            if (instance == null) {
                instance = new LicenseManager();
            }
        }
        return instance;
    }

    public void init() {
        // The app's own config is read first; the global setting, which updateKey writes in shell
        // mode, is only the fallback when the config value is empty.
        mLicenseKey = Config.getString("license_key", null);
        if(TextTk.isEmptyValue(mLicenseKey)) {
            mLicenseKey = SystemSettings.getGlobalString(GlobalManager.getContentResolver(), "graybox_license_key");
        }
    }

    public void updateKey(String key) {
        mLicenseKey = key;
        Config.put("license_key", key);
        // The global setting is written only in shell mode, through an asynchronous shell command,
        // so it may not be updated yet when this method returns; String.valueOf turns a null key
        // into the text null.
        if(GrayBoxManager.isShellModeEnabled()) {
            SafeManager.getInstance().execAsync("settings put global graybox_license_key " + shellQuote(String.valueOf(key)));
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen), so ab'c becomes 'ab'\''c' and stays one shell argument.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static boolean alertLicense(Context context) {
        return alertLicense(context, null, null);
    }

    public static boolean alertLicense(Context context, String msg) {
        return alertLicense(context, msg, null);
    }

    /**
     * Returns true when the device is not licensed and the upgrade dialog was shown, and false
     * when it is licensed and nothing was shown, so a caller can stop a gated action on true. A
     * non-null msg goes above the standard text on its own line, and onDismissListener runs
     * however the dialog closes.
     */
    public static boolean alertLicense(Context context, String msg, DialogInterface.OnDismissListener onDismissListener) {
        if (!getInstance().isLicense()) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("注册")
                    .setMessage((msg == null ? "" : msg + "\n")
                            + "升级为高级版可使用全部功能\n"
                            + "终身使用，永久免费升级，免费提供技术支持。\n"
                            + "会员价格：￥19.9")
                    .setPositiveButton("去购买", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(context, LicenseActivity.class);
                            // Starting an activity from a context that is not an Activity, such as
                            // the application context, requires FLAG_ACTIVITY_NEW_TASK.
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                        }
                    })
                    .setOnDismissListener(onDismissListener)
                    .setNegativeButton("暂不", null)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Encodes the device ID as a 400-pixel black QR code and shows it, with the ID as text, in a
     * dialog. A null ID shows nothing, and any failure while building or showing the dialog is
     * printed and swallowed.
     */
    public static void makeDeviceIdQRCode(Context context, String deviceId) {
        if (deviceId != null) {
            try {
                Bitmap qrCode = EncodingHandler.createQRCode(deviceId, 400, Color.BLACK);
                if (qrCode != null) {
                    View view = LayoutInflater.from(context).inflate(R.layout.dialog_device_id_qrcode, null);
                    ImageView iv_qrcode = (ImageView) view.findViewById(R.id.iv_qrcode);
                    TextView tv_device_id = (TextView) view.findViewById(R.id.tv_device_id);
                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle("设备ID")
                            .setView(view)
                            .create();
                    dialog.show();
                    // Set after show(), once the dialog window exists for display; the 300dp width
                    // with wrapped height sizes the dialog around the code.
                    dialog.getWindow().setLayout(UIUtils.dip2px(300.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
                    iv_qrcode.setImageBitmap(qrCode);
                    tv_device_id.setText(deviceId);

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the ID into groups of four separated by spaces, e.g. ABCDEFGHIJ gives ABCD EFGH IJ.
     * IDs of four characters or fewer come back unchanged, and null gives null.
     */
    public static String formatDeviceId(String id) {
        if (id == null) {
            return null;
        }
        int length = id.length();
        if (length <= 4) {
            return id;
        }
        StringBuilder sb = new StringBuilder();
        int cutSize = 4;
        for (int i = 0; i < length; i += cutSize) {
            sb.append(id.substring(i, Math.min(i + cutSize, length))).append(" ");
        }
        // trim drops the space appended after the last group.
        return sb.toString().trim();
    }

    /**
     * Decrypts a Base64 key with the fixed public key passed here as a hex string; only a key
     * produced with the matching private key decrypts to meaningful text.
     */
    public String decryptKey(String key) {
        return RSAHelper.decryptWithPublicKeyFromBase64(key, "30819F300D06092A864886F70D010101050003818D0030818902818100E18C161E2DF7FFBB516398C1AEB9293A7FADFC103CCD8177A7C406C84DE8114D710DE4B90D43886A2F5BC8A1404C9BB4427F108B32F6900C28A6D3F4485376C45A9AAD374BC8CEBBA94FA280AA1E1C9FE3C6D901F9933E029C401F44B03E35F391EFD0C126C2E83E737A6C4B47E58ED3E0CE002CE90ED8EB199191C91214018B0203010001");
    }

    /**
     * True only when the key is non-empty, the device ID is non-empty and the decrypted key equals
     * that ID exactly; a decryption that yields null or any other text gives false. The key is
     * decrypted before the device ID is checked.
     */
    public boolean isLicenseFromKey(String key) {
        if (key != null && !key.isEmpty()) {
            String decodeStr = decryptKey(key);
            String deviceId = SafeManager.getInstance().getDeviceId();
            if (deviceId != null && deviceId.length() > 0) {
                return deviceId.equals(decodeStr);
            }
        }
        return false;
    }

    /**
     * Uses the cached key, so the result reflects the last init or updateKey call.
     */
    public boolean isLicense() {
        return isLicenseFromKey(mLicenseKey);
    }

    public String getLicenseKey() {
        return mLicenseKey;
    }
}
