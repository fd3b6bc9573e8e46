/*
 * Shows the device ID and license state, and accepts a license key by QR scan, typed or pasted
 * text, or a picked file. Each key route ends in registerDevice, which checks the key with
 * LicenseManager.isLicenseFromKey, stores it with updateKey and calls refresh to swap the VIP and
 * non-VIP view groups. Camera and storage access is first attempted through
 * mSafeManager.setAllowSelfPermission and only requested from the system if still missing. The
 * request codes carry the pending action, so the grant callback can resume the scan or the file
 * pick. onActivityResult passes every result to the scanner parser first, then to the picker and
 * file-access branches.
 */
package com.jalvalin.graybox.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.DeviceUtils;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.utils.DialogUtils;
import com.jalvalin.graybox.utils.FileUtils;
import com.jalvalin.graybox.utils.ShellUtils;
import com.jalvalin.graybox.widget.TitleView;

import java.io.File;
import java.util.List;

public class LicenseActivity extends GrayBoxActivity implements PermissionUtils.OnRequestPermissionsResultCallbacks {
	/**
	 * Activity-result codes, handled in onActivityResult.
	 */
	private static final int REQUEST_KEY_PICKER = 1;
	private static final int REQUEST_ACCESS_FILE = 2;
	/**
	 * Permission-request codes, routed back through onPermissionsGranted to say which action to
	 * resume.
	 */
	private static final int REQUEST_PERMISSION_SCAN = 1000;
	private static final int REQUEST_PERMISSION_PICK_KEY = 1001;

	private TextView tv_device_id;
	private View vg_no_vip, vg_is_vip;

	@Override
	protected boolean onCreated(Bundle savedInstance) {
		setContentView(R.layout.activity_license);
		return false;
	}

	@Override
	protected void initView() {
		TitleView titleView = (TitleView) $(R.id.mTitleView);
		tv_device_id = (TextView) $(R.id.tv_device_id);
		vg_no_vip = $(R.id.vg_no_vip);
		vg_is_vip = $(R.id.vg_is_vip);
		$(R.id.bn_copy_device_id).setOnClickListener(this);
		$(R.id.bn_view_device_id_qrcode).setOnClickListener(this);
		$(R.id.bn_scan_active).setOnClickListener(this);
		$(R.id.bn_buy).setOnClickListener(this);
		$(R.id.bn_input_key).setOnClickListener(this);
		$(R.id.bn_view_key).setOnClickListener(this);
		$(R.id.bn_contacts).setOnClickListener(this);
		$(R.id.bn_import_key).setOnClickListener(this);
		// The title reflects the license state only when the view is built; refresh later updates
		// the view groups but not this title.
		if (mLicenseManager.isLicense())
			titleView.setText(R.string.vip_title_yes);
		else
			titleView.setText(R.string.vip_title_no);
	}

	@Override
	protected void initData(Context context) {
		// The text view shows the formatted ID, while the copy button uses the raw getDeviceId
		// value.
		tv_device_id.setText(LicenseManager.formatDeviceId(mSafeManager.getDeviceId()));
		refresh();

		// Debug output of the serial, the IMEI and whether the app may read device identifiers.
		Dbg.print("序列号：", mSafeManager.getSerial());
		Dbg.print("IMEI：", DeviceUtils.getImei());
		Dbg.print("获取设备标识权限：", PermissionUtils.canReadDeviceIdentifier(this));
	}

	private void refresh() {
		if (LicenseManager.getInstance().isLicense()) {
			vg_is_vip.setVisibility(View.VISIBLE);
			vg_no_vip.setVisibility(View.GONE);
		} else {
			vg_is_vip.setVisibility(View.GONE);
			vg_no_vip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void viewClick(View view) {
		switch (view.getId()) {
			case R.id.bn_copy_device_id:
				ShellUtils.copyToClipboard(this, mSafeManager.getDeviceId());
				showToast("复制完成");
				break;
			case R.id.bn_view_device_id_qrcode:
				// The QR code is built from getFormatDeviceId rather than the raw ID copied above.
				LicenseManager.makeDeviceIdQRCode(this, mSafeManager.getFormatDeviceId());
				break;
			case R.id.bn_scan_active:
				// Same pattern as the keyguard scan: try the self-grant first, re-check, and only
				// then prompt.
				if (!PermissionUtils.canCamera(this))
					mSafeManager.setAllowSelfPermission(Manifest.permission.CAMERA);
				if (PermissionUtils.canCamera(this)) {
					scanActiveDevice();
				} else {
					PermissionUtils.requestCamera(this, REQUEST_PERMISSION_SCAN);
				}
				break;
			case R.id.bn_import_key:
				// Both the read and the write storage grants are attempted before canAllStorage is
				// checked again.
				if (!PermissionUtils.canAllStorage(this)) {
					mSafeManager.setAllowSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
					mSafeManager.setAllowSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if (PermissionUtils.canAllStorage(this)) {
					selectLicenseFile();
				} else {
					// When shouldLegacyStorage is true, the all-files-access screen opens; its
					// outcome comes back as REQUEST_ACCESS_FILE in onActivityResult, not through
					// the permission callbacks.
					if (PermissionUtils.shouldLegacyStorage()) {
						PermissionUtils.requestManageAllFileAccess(this, REQUEST_ACCESS_FILE);
					} else {
						PermissionUtils.requestStorage(this, REQUEST_PERMISSION_PICK_KEY);
					}
				}
				break;
			case R.id.bn_input_key:
				// A null parent is passed because the AlertDialog supplies its own container,
				// hence the lint suppression.
				@SuppressLint("InflateParams")
				View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_input_key, null);
				AlertDialog inputKeyDialog = new AlertDialog.Builder(this).setTitle("输入激活码")
						.setView(dialogView).create();
				inputKeyDialog.show();

				EditText et_key = dialogView.findViewById(R.id.et_key);
				dialogView.findViewById(R.id.bn_paste).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String key = ShellUtils.getClipboardText(me);
						et_key.setText(key);
					}
				});
				dialogView.findViewById(R.id.bn_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Surrounding whitespace is trimmed, and an empty key keeps the dialog
						// open with a toast.
						String key = et_key.getText().toString().trim();
						if (key.isEmpty()) {
							showToast("key不能为空");
							return;
						}
						// The dialog is dismissed before validation, so an invalid key closes it
						// and only the failure toast remains.
						inputKeyDialog.dismiss();
						registerDevice(key);
					}
				});
				break;
			case R.id.bn_buy:
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				// The message is built as a SpannableStringBuilder so the contact info from
				// makeClientServiceInfo keeps any spans it carries.
				ssb.append("高级版价格：￥19.9\n");
				ssb.append("加客服QQ或微信并支付高级版费用，然后将设备ID发送给客服，稍后客服会将KEY发送给您，一台设备对应一个KEY，激活后请妥善保存KEY，激活后永久使用和免费升级，并提供技术支持。\n\n");
				ssb.append(GrayBoxManager.makeClientServiceInfo(me));
				ssb.append("\n");
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("购买方式").setMessage(ssb).create();
				alertDialog.show();
				// Links in the message respond to taps only once LinkMovementMethod is set on the
				// message view, which is looked up after show; a null view is skipped.
				TextView tv_message = DialogUtils.getMessageView(alertDialog);
				if (tv_message != null) {
					tv_message.setMovementMethod(LinkMovementMethod.getInstance());
				}
				break;
			case R.id.bn_contacts:
				showContacts();
				break;
			case R.id.bn_view_key: {
				final String key = LicenseManager.getInstance().getLicenseKey();
				// With no stored key, no dialog is shown.
				if (key != null)
					new AlertDialog.Builder(this).setMessage(key)
							.setPositiveButton("复制", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ShellUtils.copyToClipboard(me, key);
								}
							}).create().show();
				break;
			}
		}
	}

	private void showContacts() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("您已经是VIP，在使用过程中如遇问题请联系客服。\n\n");
		ssb.append(GrayBoxManager.makeClientServiceInfo(me));
		ssb.append('\n');
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("联系方式").setMessage(ssb).create();
		alertDialog.show();
		TextView tv_message = DialogUtils.getMessageView(alertDialog);
		if (tv_message != null) {
			tv_message.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private void selectLicenseFile() {
		// Any MIME type, one file only.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		// If no app can handle the picker, the exception is only printed and the click does
		// nothing.
		try {
			startActivityForResult(intent, REQUEST_KEY_PICKER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void scanActiveDevice() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setBeepEnabled(false);
		integrator.setCaptureActivity(ScanActivity.class);
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Scanner results are parsed first for every request code; parseActivityResult returns
		// null for codes that are not the scanner's, so picker results are not taken for scans.
		onActivityResultCallback(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_KEY_PICKER:
				// A cancelled pick returns null data and is ignored.
				if (data == null) return;
				Uri keyStoreUri = data.getData();
				if (keyStoreUri != null) {
					// The content URI must resolve to a file path because the key is read through
					// a File.
					String path = FileUtils.getPath(this, keyStoreUri);
					if (path == null) {
						showToast("无法获取文件路径");
						return;
					}
					Dbg.print("path=" + path);
					// Passes 4096 as the limit to readTxtFile; if the read yields null, null goes
					// on to registerDevice and the log shows length 0.
					String key = FileUtils.readTxtFile(new File(path), 4096);
					Dbg.print("content length=" + (key == null ? 0 : key.length()));
					registerDevice(key);
				}
				break;
			case REQUEST_ACCESS_FILE:
				// The result code is not checked; the grant itself is tested after returning from
				// the settings screen.
				if (PermissionUtils.canLegacyStorage()) {
					selectLicenseFile();
				}
				break;
		}
	}

	public void onActivityResultCallback(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			String code = result.getContents();
			if (code != null && !code.isEmpty()) {
				registerDevice(code);
			}
		}
	}

	private void registerDevice(String key) {
		// The key is stored only after it validates, so an invalid key leaves the stored license
		// as it was.
		if (LicenseManager.getInstance().isLicenseFromKey(key)) {
			LicenseManager.getInstance().updateKey(key);
			refresh();
			showToast("解锁成功");
		} else {
			showToast("解锁失败：无效授权");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms, boolean allGranted) {
		// A partial grant sends the user to the app settings for either request code.
		if (allGranted) {
			if (requestCode == REQUEST_PERMISSION_SCAN) {
				scanActiveDevice();
			} else if (requestCode == REQUEST_PERMISSION_PICK_KEY) {
				selectLicenseFile();
			}
		} else {
			PermissionUtils.goAppSettings(this);
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms, boolean allGranted) {
		// Any denial, whatever the request code, opens the app settings.
		PermissionUtils.goAppSettings(this);
	}
}
