/*
 * Preference screen for desktop shortcuts and launcher menu entries, built from an XML resource
 * and backed by private shared preferences. onCreate looks up the preferences by key and sets six
 * switches from GrayBoxManager and ShortcutHelper rather than from stored values. It then
 * registers this fragment as the change listener for each of them and shows the current entry of
 * the two list preferences as their summaries. onPreferenceChange dispatches on the key to
 * GrayBoxManager, SafeManager or static Config fields; returning false vetoes the change so the
 * switch does not move. Changing the icon style rebuilds every shortcut icon on a background
 * thread while the hosting BaseActivity shows progress.
 */
package com.jalvalin.graybox.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.ContextHelper;
import com.jalvalin.graybox.common.ShortcutHelper;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.BaseActivity;
import com.jalvalin.graybox.utils.DialogUtils;
import com.jalvalin.graybox.utils.StringUtils;

public class ShortcutFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private PreferenceManager pm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pm = getPreferenceManager();
        // Must run before addPreferencesFromResource so the inflated preferences read and write
        // their values in private mode.
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.shortcut_settings);

        SwitchPreference freezeAllShortcut = (SwitchPreference) pm.findPreference(getString(R.string.key_freeze_all_shortcut));
        SwitchPreference unfreezeAllShortcut = (SwitchPreference) pm.findPreference(getString(R.string.key_unfreeze_all_shortcut));
        SwitchPreference freezeAllDesktopMenu = (SwitchPreference) pm.findPreference(getString(R.string.key_freeze_all_desktop_menu));
        SwitchPreference globalMuteDesktopMenu = (SwitchPreference) pm.findPreference(getString(R.string.key_global_mute_desktop_menu));
        SwitchPreference controlModeDesktopMenu = (SwitchPreference) pm.findPreference(getString(R.string.key_control_mode_desktop_menu));
        SwitchPreference cameraDesktopMenu = (SwitchPreference) pm.findPreference(getString(R.string.key_camera_desktop_menu));
        SwitchPreference createAppShortcut = (SwitchPreference) pm.findPreference(getString(R.string.key_create_app_shortcut));
        ListPreference clickActionPref = (ListPreference) pm.findPreference(getString(R.string.key_click_shortcut_action));
        ListPreference iconStylePref = (ListPreference) pm.findPreference(getString(R.string.key_shortcut_icon_style));

        // These six switches take their state from the live shortcut settings, replacing whatever
        // the shared preferences held.
        freezeAllShortcut.setChecked(GrayBoxManager.getInstance().isDesktopShortcutEnabled("FreezeAll"));
        unfreezeAllShortcut.setChecked(GrayBoxManager.getInstance().isDesktopShortcutEnabled("UnfreezeAll"));
        freezeAllDesktopMenu.setChecked(ShortcutHelper.isShortcutEnabled("freeze_all"));
        globalMuteDesktopMenu.setChecked(ShortcutHelper.isShortcutEnabled("mute"));
        controlModeDesktopMenu.setChecked(ShortcutHelper.isShortcutEnabled("control"));
        cameraDesktopMenu.setChecked(ShortcutHelper.isShortcutEnabled("camera"));


        freezeAllShortcut.setOnPreferenceChangeListener(this);
        unfreezeAllShortcut.setOnPreferenceChangeListener(this);
        freezeAllDesktopMenu.setOnPreferenceChangeListener(this);
        globalMuteDesktopMenu.setOnPreferenceChangeListener(this);
        controlModeDesktopMenu.setOnPreferenceChangeListener(this);
        cameraDesktopMenu.setOnPreferenceChangeListener(this);
        createAppShortcut.setOnPreferenceChangeListener(this);
        clickActionPref.setOnPreferenceChangeListener(this);
        iconStylePref.setOnPreferenceChangeListener(this);
        // This switch is not given a state here, so it shows its stored preference value.
        pm.findPreference(getString(R.string.key_list_app_shortcuts)).setOnPreferenceChangeListener(this);
        // The summary shows the label of the stored choice rather than its raw value.
        clickActionPref.setSummary(clickActionPref.getEntry());
        iconStylePref.setSummary(iconStylePref.getEntry());
    }

    /**
     * Each branch casts newValue to its preference's type: Boolean for switches and String for
     * list preferences. Returning true lets the preference store newValue.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String key = preference.getKey();

        if (key.equals(getString(R.string.key_freeze_all_shortcut))) {
            GrayBoxManager.getInstance().setDesktopShortcut("FreezeAll", (boolean) newValue);
        } else if (key.equals(getString(R.string.key_unfreeze_all_shortcut))) {
            GrayBoxManager.getInstance().setDesktopShortcut("UnfreezeAll", (boolean) newValue);
        } else if (key.equals(getString(R.string.key_freeze_all_desktop_menu))) {
            SafeManager.getInstance().setFreezeShortcut(getActivity(), (boolean) newValue);
        } else if (key.equals(getString(R.string.key_global_mute_desktop_menu))) {
            // The mute menu entry needs device admin mode; without it a dialog explains why and
            // returning false keeps the switch where it was.
            if (!GrayBoxManager.isAdminModeEnabled()) {
                DialogUtils.show(getActivity(), "该模式不支持，请切换并开启【设备管理员】模式");
                return false;
            } else {
                SafeManager.getInstance().setMuteShortcut(getActivity(), (boolean) newValue);
            }
        } else if (key.equals(getString(R.string.key_control_mode_desktop_menu))) {
            SafeManager.getInstance().setControlShortcut(getActivity(), (boolean) newValue);
        } else if (key.equals(getString(R.string.key_list_app_shortcuts))) {
            // Config keeps an in-memory copy of the flag alongside the stored preference.
            Config.listAppShortcut = (boolean) newValue;
            SafeManager.getInstance().setAppShortcutEnabled(getActivity(), (boolean) newValue);
        } else if (key.equals(getString(R.string.key_camera_desktop_menu))) {
            // The camera menu entry has the same device admin requirement as mute.
            if (!GrayBoxManager.isAdminModeEnabled()) {
                DialogUtils.show(getActivity(), "该模式不支持，请切换并开启【设备管理员】模式");
                return false;
            } else {
                SafeManager.getInstance().setCameraShortcut(getActivity(), (boolean) newValue);
            }
        } else if (key.equals(getString(R.string.key_create_app_shortcut))) {
            Config.autoCreateAppShortcut = (boolean) newValue;
        } else if (key.equals(getString(R.string.key_click_shortcut_action))) {
            ListPreference lp = (ListPreference) preference;
            // The string is parsed with 0 as the fallback and the parsed number is written back as
            // the value; for "2", both Config and the list end up holding 2, and the summary then
            // shows that entry's label.
            Config.clickShortcutAction = StringUtils.stringToInt((String) newValue, 0);
            lp.setValue(String.valueOf(Config.clickShortcutAction));
            lp.setSummary(lp.getEntry());
        } else if (key.equals(getString(R.string.key_shortcut_icon_style))) {
            final ListPreference lp = (ListPreference) preference;
            Config.shortcutIconStyle = StringUtils.stringToInt((String) newValue, 0);
            lp.setValue(String.valueOf(Config.shortcutIconStyle));
            lp.setSummary(lp.getEntry());

            // The cast requires the host activity to be a BaseActivity.
            final BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.progressStart(this);
            // The context is taken on the UI thread before the worker starts, so the worker never
            // calls into the fragment.
            final Context context = ContextHelper.withApp(getActivity());
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Locking on the class makes rebuilds from repeated style changes run one
                    // after another. Each one reads Config.shortcutIconStyle after taking the
                    // lock, so a later rebuild uses the newest style.
                    synchronized (ShortcutFragment.class) {
                        SafeManager.getInstance().updateAllShortcutIcons(context, Config.shortcutIconStyle);
                        // progressEnd is posted to the UI thread and skipped once the activity is
                        // finishing.
                        MainApp.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!baseActivity.isFinishing()) {
                                    baseActivity.progressEnd();
                                }
                            }
                        });
                    }
                }
            }.start();
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves the click to the default handling.
        return false;
    }
}
