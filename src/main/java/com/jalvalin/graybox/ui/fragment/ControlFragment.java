/*
 * Preference screen for control mode, built from R.xml.control_settings with private shared
 * preferences. Switch changes pass a license check, update Config, and then call SafeManager and
 * GrayBoxManager.updateControlService. The two click entries open the activities that edit the
 * control-mode switch list and function list. onResume shows their counts in the summaries and
 * resyncs the mode switch with Config.controlMode.
 */
package com.jalvalin.graybox.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import androidx.fragment.app.FragmentActivity;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.ui.activity.ControlFunActivity;
import com.jalvalin.graybox.ui.activity.ControlSwitchActivity;

public class ControlFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private PreferenceManager pm;
    private Preference key_control_mode_switch;
    private Preference key_control_mode_funs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pm = getPreferenceManager();
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.control_settings);
        pm.findPreference(getString(R.string.key_control_mode)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_lock_screen_enter_control)).setOnPreferenceChangeListener(this);
        key_control_mode_switch = pm.findPreference(getString(R.string.key_control_mode_switch));
        key_control_mode_switch.setOnPreferenceClickListener(this);
        key_control_mode_funs = pm.findPreference(getString(R.string.key_control_mode_funs));
        key_control_mode_funs.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SwitchPreference key_control_mode = (SwitchPreference) pm.findPreference(getString(R.string.key_control_mode));
        // The switch is set from Config.controlMode on every resume, not only from the stored
        // preference value.
        key_control_mode.setChecked(Config.controlMode);
        int size = SafeManager.getInstance().getControlModeSwitches().size();
        String text = "";
        // The summary shows the count, for example size 3 gives "共添加 3 个接口". Size 0 gives the
        // none-added text instead.
        if(size == 0)
            text = "未添加接口";
        else
            text = "共添加 " + size + " 个接口";
        key_control_mode_switch.setSummary(text);

        size = SafeManager.getInstance().getControlModeFuns().size();
        if(size == 0)
            text = "未添加功能";
        else
            text = "共添加 " + size + " 个功能";
        key_control_mode_funs.setSummary(text);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // Returning false rejects the change, so the preference keeps its old value whenever the
        // license alert is shown.
        if(LicenseManager.alertLicense(getActivity())){
            return false;
        }
        final SafeManager sm = SafeManager.getInstance();
        String key = preference.getKey();
        if(key.equals(getString(R.string.key_control_mode))){
            boolean controlModeNew = (boolean) newValue;
            // Turning the mode off needs authentication only when a password exists and
            // passwordForExitControl is set. Turning it on never does.
            if(!controlModeNew && KeyguardHelper.getInstance().hasPassword() && Config.passwordForExitControl){
                //退出控制模式需要验证密码
                KeyguardHelper.getInstance().startAuthentication((FragmentActivity) getActivity(), new KeyguardHelper.OnPasswordCheckListener() {
                    @Override
                    public void onPasswordOk() {
                        Config.controlMode = false;
                        sm.enterControlMode(getActivity(), false);
                        GrayBoxManager.getInstance().updateControlService(getActivity());
                        ((SwitchPreference)preference).setChecked(false);
                    }
                });
                // Returns false so the switch stays on while authentication runs. Only
                // onPasswordOk turns the mode off and unchecks the switch itself.
                return false;
            }
            // Config is updated first, then SafeManager and the control service, in the same order
            // as the password path.
            Config.controlMode = controlModeNew;
            sm.enterControlMode(getActivity(), Config.controlMode);
            GrayBoxManager.getInstance().updateControlService(getActivity());
        }else if(key.equals(getString(R.string.key_lock_screen_enter_control))){
            // Only Config and the control service are updated here; SafeManager's mode is left
            // unchanged.
            Config.lockEnterControlMode = (boolean) newValue;
            GrayBoxManager.getInstance().updateControlService(getActivity());
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if(key.equals(getString(R.string.key_control_mode_switch))){
            Intent intent = new Intent(getActivity(), ControlSwitchActivity.class);
            startActivity(intent);
        }else if(key.equals(getString(R.string.key_control_mode_funs))){
            Intent intent = new Intent(getActivity(), ControlFunActivity.class);
            startActivity(intent);
        }
        return false;
    }


}
