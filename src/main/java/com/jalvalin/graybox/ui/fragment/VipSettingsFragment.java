/*
 * Shows a settings screen built from the vip_settings XML, with this fragment listening for
 * changes and clicks on most entries. Each change first passes a license check and then goes to a
 * branch chosen by the preference key. Device-policy branches also check admin mode and call a
 * SafeManager setter, and a failed check or setter returns false so the preference keeps its old
 * value. Accepted changes redraw the summaries from live state, while clicks open other activities
 * or close the host with a result. A flag carries a pending overlay-permission request over to
 * onResume, and the dim amount saved when a seek-bar drag starts is restored when it ends.
 */
package com.jalvalin.graybox.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.MainActivity;
import com.jalvalin.graybox.ui.activity.RestrictionActivity;
import com.jalvalin.graybox.ui.activity.SettingsPropsActivity;
import com.jalvalin.graybox.ui.activity.TerminalActivity;
import com.jalvalin.graybox.ui.activity.VipSettingsActivity;
import com.jalvalin.graybox.ui.activity.WifiPolicyActivity;
import com.jalvalin.graybox.utils.DialogUtils;
import com.jalvalin.graybox.utils.StringUtils;
import com.jalvalin.graybox.widget.SeekBarPreference;

public class VipSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, SeekBarPreference.OnTrackingTouchListener
{
	/**
	 * Assigned in onCreate and used for every lookup afterwards, so the view and listener
	 * callbacks depend on onCreate having run first.
	 */
	private PreferenceManager pm;
	private Intent intent = new Intent();
	/**
	 * Seek-bar entry whose dialog window is undimmed during a drag; assigned in onViewCreated.
	 */
	private SeekBarPreference mHomeAlphaPreference;
	/**
	 * Window dim amount saved in onStartTrackingTouch and put back in onStopTrackingTouch; it only
	 * holds a meaningful value between those two calls.
	 */
	private float mOldDimAmount;
	/**
	 * Set when turning on auto-add needs the overlay permission first; onResume reads it once and
	 * clears it.
	 */
	private boolean mRequestDrawOverlays;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		pm = getPreferenceManager();
		// The mode is set before the XML is inflated, so the inflated preferences read and write
		// the private store.
		pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.vip_settings);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// This entry gets a click listener here and a drag listener two lines below.
		pm.findPreference(getString(R.string.key_home_alpha)).setOnPreferenceClickListener(this);
		mHomeAlphaPreference = (SeekBarPreference) pm.findPreference(getString(R.string.key_home_alpha));
		mHomeAlphaPreference.setOnTrackingTouchListener(this);
		pm.findPreference(getString(R.string.key_shortcut_mode)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_global_shortcut)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_restriction)).setOnPreferenceClickListener(this);
		pm.findPreference(getString(R.string.key_settings_props)).setOnPreferenceClickListener(this);
		pm.findPreference(getString(R.string.key_wifi_policy)).setOnPreferenceClickListener(this);
		pm.findPreference(getString(R.string.key_permission_policy)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_organization_name)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_lock_screen_info)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_global_mute)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_location_enabled)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_installer_enabled)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_disallow_install_apps)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_disallow_delete_apps)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_auto_add_to_box)).setOnPreferenceChangeListener(this);
		pm.findPreference(getString(R.string.key_terminal)).setOnPreferenceClickListener(this);
		// Runs after the listeners are attached, so the switches and summaries show the values
		// SafeManager reports rather than only what was stored.
		refreshPreferences();

		EditTextPreference organizationPreference = (EditTextPreference)pm.findPreference(getString(R.string.key_organization_name));
		// The text and summary come from SafeManager, and a null name shows the placeholder in the
		// summary.
		String organizationName = SafeManager.getInstance().getOrganizationName();
		organizationPreference.setDialogMessage("组织名称通常显示在锁屏界面和状态栏");
		organizationPreference.setText(organizationName);
		organizationPreference.getEditText().setHint("<空>");
		organizationPreference.setSummary(null == organizationName ? "<空>" : organizationName);

		EditTextPreference lockScreenPreference = (EditTextPreference)pm.findPreference(getString(R.string.key_lock_screen_info));
		String lockScreenInfo = SafeManager.getInstance().getLockScreenInfo();
		lockScreenPreference.setDialogMessage("设置锁屏提示信息");
		lockScreenPreference.setText(lockScreenInfo);
		lockScreenPreference.getEditText().setHint("<空>");
		// Same seeding as the organization name: a null value shows the placeholder.
		lockScreenPreference.setSummary(null != lockScreenInfo ? lockScreenInfo : "<空>");

		// The result is ignored here, whereas the change handler and the alpha click return false
		// when it is true.
		LicenseManager.alertLicense(getActivity());
	}
	
	/**
	 * Rebuilds the summaries and switch states from current state; it runs at view creation and
	 * after every accepted change.
	 */
	private void refreshPreferences()
	{
		ListPreference shortcutPreference = (ListPreference)
				pm.findPreference(getString(R.string.key_shortcut_mode));
		shortcutPreference.setSummary(shortcutPreference.getEntry());

		ListPreference permissionPreference = (ListPreference)
				pm.findPreference(getString(R.string.key_permission_policy));
		int permissionPolicy = SafeManager.getInstance().getPermissionPolicy();
		// A negative policy shows a fixed text; any other value is used directly as an index into
		// the entries, so policy 2 shows the third entry. Policy numbers must therefore follow the
		// entry order.
		if (permissionPolicy < 0)
			permissionPreference.setSummary("无");
		else
			permissionPreference.setSummary(permissionPreference.getEntries()[permissionPolicy]);

		((SwitchPreference)pm.findPreference(getString(R.string.key_global_mute)))
			.setChecked(SafeManager.getInstance().isMasterVolumeMuted());
		((SwitchPreference)pm.findPreference(getString(R.string.key_location_enabled)))
			.setChecked(SafeManager.getInstance().isLocationEnabled());
		((SwitchPreference)pm.findPreference(getString(R.string.key_disallow_install_apps)))
			.setChecked(SafeManager.getInstance().isDisableInstallApps());
		
		// The summary adds 30 to the stored alpha, so a value of 50 displays as "80%".
		pm.findPreference(getString(R.string.key_home_alpha)).setSummary((Config.homeWindowAlpha + 30) + "%");
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning false makes the framework discard newValue, so no branch runs while the
		// license alert applies.
		if (LicenseManager.alertLicense(getActivity()))
			return false;
		SafeManager safeManager = SafeManager.getInstance();
		String key = preference.getKey();
		if (key.equals(getString(R.string.key_shortcut_mode)))
		{
			ListPreference listPreference = (ListPreference)preference;
			// Text that cannot be parsed falls back to 0, and the parsed value is written back as
			// the list value.
			Config.shortcutMode = StringUtils.stringToInt((String)newValue, 0);
			listPreference.setValue(String.valueOf(Config.shortcutMode));
		}
		else if (key.equals(getString(R.string.key_global_shortcut))) {
			// This branch always returns false; showOpenShortcutHelp sets the switch itself only
			// when the real shortcut state matches the request.
			boolean enabled = (boolean)newValue;
			showOpenShortcutHelp((SwitchPreference)preference, enabled);
			return false;
		}
		else if (key.equals(getString(R.string.key_permission_policy)))
		{
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			ListPreference listPreference = (ListPreference)preference;
			// The list value is written only after SafeManager accepts the policy, so a rejected
			// policy leaves the old selection and summary.
			int policy = StringUtils.stringToInt((String)newValue, 0);
			if (!SafeManager.getInstance().setPermissionPolicy(policy))
				return false;
			listPreference.setValue(String.valueOf(policy));
		}
		else if (key.equals(getString(R.string.key_organization_name)))
		{
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			String organizationName = (String)newValue;
			// A null or empty name clears the value by passing null, and the summary then shows
			// the placeholder.
			if (null == organizationName || organizationName.isEmpty())
			{
				if (!SafeManager.getInstance().setOrganizationName(null))
					return false;
			}
			else
			{
				if (!SafeManager.getInstance().setOrganizationName(organizationName))
					return false;
			}
			((EditTextPreference)preference).setSummary(null == organizationName || organizationName.isEmpty() ? "<空>" : organizationName);
		}
		else if (key.equals(getString(R.string.key_lock_screen_info)))
		{
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			String lockScreenInfo = (String)newValue;
			// The text goes to the setter unchanged, empty strings included, and the summary is
			// set to the same text.
			if (!SafeManager.getInstance().setLockScreenInfo(lockScreenInfo))
				return false;
			((EditTextPreference)preference).setSummary(lockScreenInfo);
		}
		else if (key.equals(getString(R.string.key_global_mute)))
		{
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			boolean value = (boolean)newValue;
			if (!SafeManager.getInstance().setGlobalMute(getActivity(), value))
				return false;
		}
		else if (key.equals(getString(R.string.key_location_enabled)))
		{
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			boolean value = (boolean)newValue;
			if (!SafeManager.getInstance().setLocationEnabled(value))
				return false;
		}
		else if (key.equals(getString(R.string.key_installer_enabled)))
		{
			// No admin-mode check is made here, and the setter's result is not used directly: the
			// state is read back, and the change is refused if it differs from the request.
			boolean value = (boolean)newValue;
			GrayBoxManager.getInstance().setInstallerEnabled(value);
			if (value != GrayBoxManager.getInstance().isInstallerEnabled())
				return false;
		}
		else if (key.equals(getString(R.string.key_disallow_install_apps)))
		{
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			boolean disableInstallApps = (boolean)newValue;
			if (!safeManager.disableInstallApps(disableInstallApps))
				return false;
		}
		else if (key.equals(getString(R.string.key_disallow_delete_apps)))
		{
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			boolean disableDeleteApps = (boolean)newValue;
			if (!safeManager.disableDeleteApps(disableDeleteApps))
				return false;
		}
		else if (key.equals(getString(R.string.key_auto_add_to_box)))
		{
			boolean enabled = (boolean)newValue;
			// Enabling without the overlay permission starts the permission request, refuses the
			// change and sets the flag so that onResume can finish enabling.
			if (enabled && !PermissionUtils.canDrawOverlays(getActivity())) {
				mRequestDrawOverlays = true;
				PermissionUtils.requestDrawOverlays(getActivity(), 1);
				return false;
			}
			// The flag is stored first; then the package service is started or stopped, and
			// MainActivity's box listener is attached or released only if that activity currently
			// exists.
			Config.autoAddToBox = enabled;
			if (enabled) {
				GrayBoxManager.startPackageService(getActivity());
				MainActivity activity = (MainActivity) ActivityUtils.getActivity(MainActivity.class);
				if (null != activity)
					activity.initBoxListener();
			} else {
				GrayBoxManager.stopPackageService(getActivity());
				MainActivity activity = (MainActivity) ActivityUtils.getActivity(MainActivity.class);
				if (null != activity)
					activity.releaseBoxListener();
			}
		}
		// Also runs for keys that no branch matched, which are accepted unchanged.
		refreshPreferences();
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Every path returns false, so clicks are never reported as handled.
		String key = preference.getKey();
		if (key.equals(getString(R.string.key_restriction)))
		{
			startActivity(new Intent(getActivity(), RestrictionActivity.class));
		}
		else if (key.equals(getString(R.string.key_wifi_policy)))
		{
			// The Wi-Fi policy screen needs API 33 or later, and this is checked before admin
			// mode.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				DialogUtils.show(getActivity(), "该功能需要系统版本在 Android 13及以上");
				return false;
			}
			if (GrayBoxManager.alertAdminMode(getActivity()))
				return false;
			startActivity(new Intent(getActivity(), WifiPolicyActivity.class));
		}
		else if (key.equals(getString(R.string.key_settings_props)))
		{
			startActivity(new Intent(getActivity(), SettingsPropsActivity.class));
		}
		else if (key.equals(getString(R.string.key_home_alpha)))
		{
			if (LicenseManager.alertLicense(getActivity()))
				return false;
			// Sends back a result with the setAlpha extra and closes the host;
			// overridePendingTransition(0, 0) removes the closing animation.
			Intent intent = new Intent();
			intent.putExtra("setAlpha", true);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, 0);
		}
		else if (key.equals(getString(R.string.key_terminal)))
		{
			startActivity(new Intent(getActivity(), TerminalActivity.class));
		}

		return false;
	}

	private void showOpenShortcutHelp(SwitchPreference preference, boolean enabled)
	{
		// In shell mode the shortcut state is written directly and then read back. If the real
		// state matches the request, the switch follows it; otherwise a dialog points to the
		// accessibility settings and the switch stays as it was.
		if (GrayBoxManager.isShellModeEnabled())
			SafeManager.getInstance().setShortcutEnabled(enabled);
		if (SafeManager.getInstance().isShortcutEnabled(getActivity()) == enabled) {
			preference.setChecked(enabled);
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("开启方法")
					.setMessage(R.string.open_shortcut_help)
					.setPositiveButton(R.string.go_settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppManager.startAction(getActivity(), Settings.ACTION_ACCESSIBILITY_SETTINGS);
						}
					})
					.create().show();
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBarPreference seekBarPreference)
	{
		Dbg.print("onStartTrackingTouch");
		((VipSettingsActivity) getActivity()).setTransparent(true);
		WindowManager.LayoutParams params = mHomeAlphaPreference.getWindow().getAttributes();
		mOldDimAmount = params.dimAmount;
		params.dimAmount = 0;
		mHomeAlphaPreference.getWindow().setAttributes(params);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBarPreference seekBarPreference)
	{
		Dbg.print("onStopTrackingTouch");
		((VipSettingsActivity) getActivity()).setTransparent(false);
		WindowManager.LayoutParams params = mHomeAlphaPreference.getWindow().getAttributes();
		params.dimAmount = mOldDimAmount;
		mHomeAlphaPreference.getWindow().setAttributes(params);
		// Releasing the bar restores the saved dim and marks the home window as transparent,
		// saving that choice through Config.
		Config.homeWindowTransparent = true;
		Config.save(getString(R.string.key_home_window_transparent), Config.homeWindowTransparent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared before the check, so each request is handled once. If permission was
		// granted, the enable steps from the change handler are repeated; otherwise the switch
		// stays off.
		if (mRequestDrawOverlays) {
			mRequestDrawOverlays = false;
			if (PermissionUtils.canDrawOverlays(getActivity())) {
				((SwitchPreference)pm.findPreference(getString(R.string.key_auto_add_to_box))).setChecked(true);
				Config.autoAddToBox = true;
				GrayBoxManager.startPackageService(getActivity());
				MainActivity activity = (MainActivity) ActivityUtils.getActivity(MainActivity.class);
				if (null != activity)
					activity.initBoxListener();
			}
		}

		((SwitchPreference)pm.findPreference(getString(R.string.key_global_shortcut))).setChecked(
				SafeManager.getInstance().isShortcutEnabled(getActivity())
		);
	}
}
