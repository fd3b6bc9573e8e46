/*
 * Shows the app's settings screen and applies each edit to the static Config fields, the
 * SafeManager and the GrayBoxManager service, then reports what changed to the host activity
 * through a shared result Intent. Switch and list changes go through onPreferenceChange, which may
 * reject an edit and defer it to a confirmation dialog or to a system permission screen. Deferred
 * permission edits are finished in onResume, using flags set just before the permission request.
 * Click actions in onPreferenceClick open dialogs for sharing or exporting the APK, switching the
 * working mode, restoring apps and uninstalling. Storage permission results come back through the
 * PermissionUtils callbacks.
 */
package com.jalvalin.graybox.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ActivityUtils;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.DeviceUtils;
import com.jalvalin.graybox.common.PermissionUtils;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.SafeSwitch;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.ui.activity.BaseActivity;
import com.jalvalin.graybox.ui.activity.ShortcutSettingsActivity;
import com.jalvalin.graybox.utils.ArrayUtils;
import com.jalvalin.graybox.utils.DialogUtils;
import com.jalvalin.graybox.utils.FileUtils;
import com.jalvalin.graybox.utils.ShellUtils;
import com.jalvalin.graybox.utils.StringUtils;
import com.jalvalin.graybox.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, PermissionUtils.OnRequestPermissionsResultCallbacks {
    
    /**
     * Assigned in onViewCreated; refreshPreferences, onResume and the dialog listeners all
     * dereference it, so they must not run before the view is created.
     */
    private PreferenceManager pm;       
    /**
     * Set just before the usage-stats access screen is opened, so that onResume knows to re-check
     * that access once and then clears the flag.
     */
    private boolean mRequestUsageStats;
    /**
     * Same role as mRequestUsageStats, but for the notification access screen.
     */
    private boolean mRequestNotification;
    /**
     * One Intent is kept for the fragment's lifetime and passed to setResult after every accepted
     * change, so flags from earlier edits such as "freezeChanged" stay in the result for later
     * ones.
     */
    private Intent intent = new Intent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager manager = getPreferenceManager();
        // The mode must be set before the XML is inflated, because that is when the preferences
        // file is bound.
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings);               
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pm = getPreferenceManager();
        // Each key must exist in R.xml.settings, because every lookup result is dereferenced
        // directly. Value-holding preferences get the change listener and action entries get the
        // click listener.
        pm.findPreference(getString(R.string.key_freeze_on_lock_screen)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_freeze_delay)).setOnPreferenceChangeListener(this);        
        pm.findPreference(getString(R.string.key_ignore_on_charging)).setOnPreferenceChangeListener(this);   
        pm.findPreference(getString(R.string.key_ignore_on_top_running)).setOnPreferenceChangeListener(this);   
        pm.findPreference(getString(R.string.key_ignore_on_notification)).setOnPreferenceChangeListener(this);   
        pm.findPreference(getString(R.string.key_freeze_home)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_home_window_mode)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_home_window_size)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_home_window_transparent)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_hide_recent_task)).setOnPreferenceChangeListener(this); 
        pm.findPreference(getString(R.string.key_background_cache)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_keep_app_in_desktop)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_alert_shell_failure)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_backup_service_enabled)).setOnPreferenceChangeListener(this); 
        pm.findPreference(getString(R.string.key_enable_crash_logger)).setOnPreferenceChangeListener(this);
        pm.findPreference(getString(R.string.key_back_running)).setOnPreferenceClickListener(this);
        pm.findPreference(getString(R.string.key_uninstall_self)).setOnPreferenceClickListener(this);
        pm.findPreference(getString(R.string.key_about)).setOnPreferenceClickListener(this);
        pm.findPreference(getString(R.string.key_check_update)).setOnPreferenceClickListener(this);
        pm.findPreference(getString(R.string.key_change_mode)).setOnPreferenceClickListener(this);
        pm.findPreference(getString(R.string.key_unfreeze_all)).setOnPreferenceClickListener(this);
        pm.findPreference(getString(R.string.key_shortcut_settings)).setOnPreferenceClickListener(this);
        pm.findPreference(getString(R.string.key_share_graybox)).setOnPreferenceClickListener(this);
        // Summaries and derived values are filled in only after all listeners are attached.
        refreshPreferences();
    }
    
    private void refreshPreferences(){
        // Unlike the other lists, this one is forced to match Config.freezeDelay, so the summary
        // shows the runtime value even if the stored preference differs.
        ListPreference freezeDelay = (ListPreference) pm.findPreference(getString(R.string.key_freeze_delay));  
        freezeDelay.setValue(String.valueOf(Config.freezeDelay));
        // getEntry maps the current value to its display label; the other lists below show their
        // stored value in the same way.
        freezeDelay.setSummary(freezeDelay.getEntry());

        ListPreference freezeHome = (ListPreference) pm.findPreference(getString(R.string.key_freeze_home));
        freezeHome.setSummary(freezeHome.getEntry());

        ListPreference homeWindowMode = (ListPreference) pm.findPreference(getString(R.string.key_home_window_mode));
        homeWindowMode.setSummary(homeWindowMode.getEntry());

        ListPreference homeWindowSize = (ListPreference) pm.findPreference(getString(R.string.key_home_window_size));
        homeWindowSize.setSummary(homeWindowSize.getEntry());

        Preference changeMode = pm.findPreference(getString(R.string.key_change_mode));
        changeMode.setSummary(GrayBoxManager.getWorkingModeDesc());

        Preference backRunning = pm.findPreference(getString(R.string.key_back_running));
        // The summary shows one text when admin mode is on and an invitation to enable it
        // otherwise.
        if(GrayBoxManager.isAdminModeEnabled()){
            backRunning.setSummary("已启用");
        }else {
            backRunning.setSummary("点击开启");
        }

        // Without admin mode the lock-screen switch gets a hint pointing to the background-running
        // entry. Otherwise its summary is left as set in the XML.
        if(!GrayBoxManager.isAdminModeEnabled()){
            SwitchPreference freezeOnLockScreen = (SwitchPreference) pm.findPreference(getString(R.string.key_freeze_on_lock_screen));
            freezeOnLockScreen.setSummary("请在下方开启【后台运行和自启动】权限");
        }

        SwitchPreference serviceEnabled = (SwitchPreference) pm.findPreference(getString(R.string.key_backup_service_enabled));
        // The checked state is taken from SafeManager rather than from the stored preference, so
        // the switch follows the real service state after every refresh.
        serviceEnabled.setChecked(SafeManager.getInstance().isBackupServiceEnabled());
    }
    
    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue){  
        // Snapshot of the values that drive the freeze service and the home window. After the
        // branch below, comparing them with Config shows which group changed.
        boolean freezeOnLockScreenOld = Config.freezeOnLockScreen;
        long freezeDelayOld           = Config.freezeDelay;
        int freezeOnPressHomeOld      = Config.freezeOnPressHome;
        int homeWindowModeOld         = Config.homeWindowMode;
        int homeWindowSizeOld         = Config.homeWindowSize;
        // Keys are matched one after another. A key with no branch changes no Config field but
        // still refreshes the screen and sets the result.
        String key = preference.getKey();
        if(key.equals(getString(R.string.key_freeze_on_lock_screen))){
            Config.freezeOnLockScreen = (Boolean)newValue;
        }else if(key.equals(getString(R.string.key_ignore_on_charging))){
            Config.ignoreOnCharging = (Boolean)newValue;
        }else if(key.equals(getString(R.string.key_ignore_on_top_running))){
            boolean enabled = (Boolean)newValue;
            // Turning this on requires usage-stats access. Returning false keeps the switch off
            // while the system screen is shown (request code 1), and onResume turns it on if
            // access was granted. Turning it off needs no check.
            if (enabled && !PermissionUtils.canUsageStats(getActivity())) {
                mRequestUsageStats = true;
                PermissionUtils.requestUsageStats(getActivity(), 1);
                return false;
            }
            Config.ignoreOnTopRunning = enabled;
        }else if(key.equals(getString(R.string.key_ignore_on_notification))){
            boolean enabled = (Boolean)newValue;
            // The change is accepted directly only when the requested state matches whether
            // notification access is currently granted. Otherwise the access screen is opened
            // (request code 2), and onResume sets the switch from the access actually held.
            if(enabled!= PermissionUtils.canAccessNotification(getActivity())){
                mRequestNotification = true;
                PermissionUtils.requestAccessNotification(getActivity(),2);
                return false;
            }
            Config.ignoreOnNotification = enabled;
        }else if(key.equals(getString(R.string.key_freeze_delay))){
            // The framework stores a ListPreference's new value only after this listener returns
            // true. Setting it here first lets refreshPreferences read the new entry for the
            // summary.
            ListPreference lp = (ListPreference)preference;
            Config.freezeDelay = StringUtils.stringToLong((String)newValue,10);
            lp.setValue(String.valueOf(Config.freezeDelay));
        }else if(key.equals(getString(R.string.key_freeze_home))){
            ListPreference lp = (ListPreference)preference;
            Config.freezeOnPressHome = StringUtils.stringToInt((String)newValue,0);
            lp.setValue(String.valueOf(Config.freezeOnPressHome));
        }else if(key.equals(getString(R.string.key_home_window_mode))){
            ListPreference lp = (ListPreference)preference;
            Config.homeWindowMode = StringUtils.stringToInt((String)newValue,0);
            lp.setValue(String.valueOf(Config.homeWindowMode));
        }else if(key.equals(getString(R.string.key_home_window_size))){
            ListPreference lp = (ListPreference)preference;
            Config.homeWindowSize = StringUtils.stringToInt((String)newValue,0);
            lp.setValue(String.valueOf(Config.homeWindowSize));
        }else if(key.equals(getString(R.string.key_home_window_transparent))){
            Config.homeWindowTransparent = (Boolean)newValue;
        }else if(key.equals(getString(R.string.key_hide_recent_task))){
            // Only an actual change marks the result. The extra is always true, whatever direction
            // the change went, and the receiver reads Config for the new value.
            boolean old = Config.hideOnRecentTask;
            Boolean hide = (Boolean)newValue;
            if(old != hide){
                intent.putExtra("hideOnRecentTask",true);
                Config.hideOnRecentTask = hide;
            }
            
        }else if(key.equals(getString(R.string.key_background_cache))){
            Config.backgroundCache = (Boolean)newValue;
        }else if(key.equals(getString(R.string.key_keep_app_in_desktop))){
            // When the value differs and alertUpdateFreezeMode has shown its dialog, the switch is
            // left unchanged for now; pressing the dialog's confirm button applies it. When there
            // are no controlled apps, the change is applied here.
            boolean keep = (Boolean)newValue;
            if(Config.keepAppInDesktop != keep){
                if(alertUpdateFreezeMode(keep)) return false;
                Config.keepAppInDesktop = keep;
            }
        }else if(key.equals(getString(R.string.key_alert_shell_failure))){
            Config.alertShellFailure = (Boolean)newValue;
        }else if(key.equals(getString(R.string.key_backup_service_enabled))){
            // The change is rejected when alertAdminMode returns true, and also when SafeManager
            // fails to switch the backup service. A rejected change leaves the switch in its old
            // state.
            if(GrayBoxManager.alertAdminMode(getActivity())) return false;
            if (!SafeManager.getInstance().setBackupServiceEnabled((Boolean) newValue))
                return false;
        }else if(key.equals(getString(R.string.key_enable_crash_logger))){
            Config.enableCrashLogger = (Boolean)newValue;
        }
        
        // Summaries are rebuilt after every accepted change, so a new list entry appears right
        // away.
        refreshPreferences();

        // Example: changing the freeze delay from 10 to 30 makes Config.freezeDelay differ from
        // freezeDelayOld. That adds "freezeChanged", and the service is then started, updated or
        // stopped.
        if(Config.freezeOnLockScreen != freezeOnLockScreenOld || Config.freezeDelay != freezeDelayOld ||
           Config.freezeOnPressHome != freezeOnPressHomeOld){
            intent.putExtra("freezeChanged",true); 
            if (key.equals(getString(R.string.key_freeze_on_lock_screen)) || key
                    .equals(getString(R.string.key_freeze_delay)) || key
                    .equals(getString(R.string.key_freeze_home))) {
                // isNeedAutoFreeze decides whether the service should run. A running service is
                // updated rather than restarted, and it is stopped only if it is running.
                if(GrayBoxManager.getInstance().isNeedAutoFreeze()){
                    if(GrayBoxManager.isBoxServiceRunning()){
                        GrayBoxManager.updateGrayBoxService(getActivity());
                    }else {
                        GrayBoxManager.startGrayBoxService(getActivity());
                    }
                }else {
                    if(GrayBoxManager.isBoxServiceRunning()){
                        GrayBoxManager.stopGrayBoxService(getActivity());
                    }
                }
            }

        }
        if(Config.homeWindowMode != homeWindowModeOld || Config.homeWindowSize != homeWindowSizeOld){
            intent.putExtra("homeWindowMode",true);
        }
        // This runs on every accepted change, so the host activity always receives the accumulated
        // flags.
        getActivity().setResult(Activity.RESULT_OK,intent);
        return true;  
    }

    /**
     * Returns true when a confirmation dialog was shown, meaning the caller must reject the change
     * for now. Returns false, showing nothing, when there are no controlled apps to re-isolate.
     */
    private boolean alertUpdateFreezeMode(final boolean newMode){
        if(!SafeManager.getInstance().hasControlApps()) return false;
        new AlertDialog.Builder(getActivity())
        .setTitle("切换隔离模式")
        .setMessage("需要重新隔离才能生效，是否立即执行？")
        .setPositiveButton("执行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((SwitchPreference)pm.findPreference(getString(R.string.key_keep_app_in_desktop))).setChecked(newMode);
                Config.keepAppInDesktop = newMode;
                SafeManager.getInstance().resetFreezeControlApps(newMode);
            }
        })
        .setNegativeButton("取消", null)
        .create().show();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        
        if(key.equals(getString(R.string.key_back_running))){
            alertOpenBackRunning();
        }else if(key.equals(getString(R.string.key_uninstall_self))){
            KeyguardHelper kh = KeyguardHelper.getInstance();
            // When canUninstallKeyguard is true, the action runs only after the password check
            // passes. Otherwise it runs at once; the change-mode branch below works the same way.
            if(kh.canUninstallKeyguard()){
                kh.startPasswordAuthentication(getActivity(), new KeyguardHelper.OnPasswordCheckListener(){
                        @Override
                        public void onPasswordOk(){
                            uninstall();
                        }
                    });
            }else {
                uninstall();
            }
        }else if(key.equals(getString(R.string.key_about))){
            GrayBoxManager.showAbout(getActivity());
        }else if(key.equals(getString(R.string.key_check_update))){
            GrayBoxManager.openGovWeb(getActivity());
        }else if(key.equals(getString(R.string.key_change_mode))){
            KeyguardHelper kh = KeyguardHelper.getInstance();
            if(kh.canUninstallKeyguard()){
                kh.startPasswordAuthentication(getActivity(), new KeyguardHelper.OnPasswordCheckListener(){
                        @Override
                        public void onPasswordOk(){
                            changeMode();
                        }
                });
            }else {
                changeMode();
            }
        }else if(key.equals(getString(R.string.key_unfreeze_all))){
            // The positive button restores only the controlled apps. The negative button restores
            // everything on a worker thread with a progress indicator and reports the result
            // afterwards.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.graybox_alert)
                    .setPositiveButton("恢复灰匣中的应用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SafeManager.getInstance().restoreApps(getActivity(),SafeManager.getInstance().getControlApps());
                        }
                    })
                    .setNegativeButton("恢复所有应用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((BaseActivity) getActivity()).progressStart(getActivity());
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    // restoreAllFull returns the package names grouped under
                                    // "success" and "failure". Either group may be missing or
                                    // empty, which CollectionTk.has checks before each is used.
                                    final Map<String, Collection<String>> result = SafeManager
                                            .getInstance().restoreAllFull(getActivity());
                                    MainApp.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Activity context = getActivity();
                                            // The fragment may have been detached while the worker
                                            // ran, so the progress bar and result dialogs are
                                            // touched only while the activity is still alive.
                                            if(context!=null && !context.isFinishing()){
                                                ((BaseActivity) context).progressEnd();
                                                Collection<String> success = result.get("success");
                                                Collection<String> failure = result.get("failure");
                                                if (CollectionTk.has(success)) {
                                                    // Restored packages are passed to sendFreezeMsg with
                                                    // false, announcing that they are no longer frozen.
                                                    GrayBoxManager
                                                            .sendFreezeMsg(
                                                                    getActivity(),
                                                                    false,
                                                                    new ArrayList(success));
                                                }
                                                if (CollectionTk.has(failure)) {
                                                    DialogUtils.show(getActivity(),
                                                            "以下应用恢复失败：\n\n" + ArrayUtils.collToStr(failure, "\n"));
                                                }
                                            }

                                            // This runs whether or not the activity is still
                                            // alive, so the freeze service is refreshed after
                                            // every full restore.
                                            GrayBoxManager.updateFreezeService(context,null);
                                        }
                                    });
                                }
                            }.start();
                        }
                    })
                    .create().show();
        }else if(key.equals(getString(R.string.key_shortcut_settings))){
            Intent intent = new Intent(getActivity(),ShortcutSettingsActivity.class);
            getActivity().startActivity(intent);
        }else if(key.equals(getString(R.string.key_share_graybox))){
            new AlertDialog.Builder(getActivity())
            .setTitle(R.string.share_graybox)
            .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareSelf();
                    }
                })
            .setNegativeButton(R.string.export, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Export needs broad storage access. When it is missing, one of two
                        // request routes is chosen by shouldLegacyStorage. Only the runtime
                        // request (code 1000) comes back to onPermissionsGranted, which then
                        // resumes the export.
                        if(PermissionUtils.canAllStorage(getActivity())){
                            exportSelf();
                        }else {
                            if(PermissionUtils.shouldLegacyStorage()){
                                PermissionUtils.requestManageAllFileAccess(getActivity(),0);
                            }else {
                                PermissionUtils.requestStorage(SettingsFragment.this,1000);
                            }
                        }
                    }
                }).create().show();
        }
        
        return false;
    }
    
    /**
     * Shares a copy of the installed APK placed in the app's external files directory. If the copy
     * fails but the source path was resolved, the installed file is shared directly. The failure
     * toast appears only when the source path itself could not be resolved.
     */
    private void shareSelf(){
        File target = null;
        File source = null;
        boolean success = false;
        try {
            source = new File(getActivity().getApplicationInfo().sourceDir);
            target = new File(getActivity().getExternalFilesDir(null),"灰匣.apk");
            success = FileUtils.copy(source,target);
            Dbg.print("success="+success);
        } catch (Exception e) {
            Dbg.error("share",e.toString());
        }
        
        if(success){
            ShellUtils.shareFile(getActivity(),target);
        }else if(source!=null){
            ShellUtils.shareFile(getActivity(),source);
        }else {
            Toast.makeText(getActivity(),"分享失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the installed APK into the Download folder of external storage. The caller must
     * already hold storage access, which the click handler or onPermissionsGranted checks first.
     */
    private void exportSelf(){
        File target = null;
        File source = null;
        boolean success = false;
        try {
            source = new File(getActivity().getApplicationInfo().sourceDir);
            target = new File(Environment.getExternalStorageDirectory().getPath()+"/Download/灰匣.apk");
            success = FileUtils.copy(source,target);
            Dbg.print("success="+success);
        } catch (Exception e) {
            Dbg.error("share",e.toString());
        }

        if(success){
            DialogUtils.show(getActivity(),"已导出至 “内部存储/Download/灰匣.apk”");
        }else {
            Toast.makeText(getActivity(),"导出失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All three choices end with exit and restart. They differ only in what is restored first:
     * every app, only the apps in the box, or nothing.
     */
    private void changeMode(){
        new AlertDialog.Builder(getActivity())
                .setTitle("切换工作模式")
                .setMessage("请先恢复隔离的应用再切换，否则可能导致应用无法恢复")
                .setPositiveButton("恢复并切换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SafeManager.getInstance().restoreAllFull(getActivity());
                        GrayBoxManager.exit(getActivity());
                        MainApp.with(getActivity()).restart();
                    }
                })
                .setNegativeButton("仅恢复灰匣中的应用并切换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SafeManager.getInstance().restoreGrayBoxApps(getActivity());
                        GrayBoxManager.exit(getActivity());
                        MainApp.with(getActivity()).restart();
                    }
                })
                .setNeutralButton("直接切换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GrayBoxManager.exit(getActivity());
                        MainApp.with(getActivity()).restart();
                    }
                })
                .create().show();

    }
    
    /**
     * When SafeManager reports disabled base switches, their names are listed and the user may
     * restore them before uninstalling. With none, only the plain confirmation from uninstallSelf
     * is shown.
     */
    private void uninstall(){
        final SafeManager sm=SafeManager.getInstance();
        final List<SafeSwitch> safeSwitchList = sm.getDisabledBaseSwitches();
        if(CollectionTk.has(safeSwitchList)){
            StringBuilder sb = new StringBuilder();
            for(SafeSwitch safe:safeSwitchList){
                sb.append("【"+safe.name+"】").append("\n");
            }
            new AlertDialog.Builder(getActivity()).setTitle(R.string.graybox_alert)
                    .setMessage("1.卸载后被隔离的应用不会恢复，如需要请先手动恢复\n" +
                            "2.检测到以下功能处于禁止状态，卸载自己将可能导致严重后果，建议先恢复这些功能再卸载：\n\n"+sb)
                    .setPositiveButton("恢复并卸载", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            	boolean success = true;
                // Restrictions are cleared in order, and the loop stops after the first failure.
                // Example: with three switches, if the second call returns false, the third is
                // never attempted, and a failure toast appears instead of the uninstall.
                for(SafeSwitch ss:safeSwitchList){
                    if(!success) break;
                    success = sm.setUserRestrictions(ss.id,false);
                }
            	if(success){
                    execUninstallSelf();
                }else {
            		ToastUtils.show(getActivity(),R.string.restore_failure);
            	}
            }
        }).setNegativeButton("直接卸载", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            	// Uninstalling without restoring asks for a second confirmation first.
            	new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title)
                        .setMessage("将直接卸载"+getString(R.string.app_name)+"，如果没有弹出卸载提示，请手动到【系统设置】卸载，是否确定？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                                execUninstallSelf();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        }).create().show();
        }else {
            uninstallSelf();
        }
    }
    
    private void uninstallSelf(){
        // The positive button ("think again") does nothing. Only the negative button goes on to
        // uninstall.
        new AlertDialog.Builder(getActivity()).setTitle("卸载应用").setMessage("提示：卸载"+getString(R.string.app_name)+"并不会恢复被隔离的应用，如需要请先手动恢复。如果没有弹出卸载提示，请手动到【系统设置】卸载")
            .setPositiveButton("我再想想", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    //用户放弃
                }
            }).setNegativeButton("继续卸载", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                        execUninstallSelf();
                }
            }).create().show();
    }

    /**
     * The application context is taken so that the uninstall call does not depend on the activity.
     * Self protection is turned off first. The package goes to the uninstaller only after
     * cancelDeviceOwner reports success, since the platform does not let an active device owner
     * app be uninstalled.
     */
    private void execUninstallSelf(){
        GrayBoxManager.exit(getActivity());
        Context context = getActivity().getApplicationContext();
        SafeManager sm = SafeManager.getInstance();
        sm.enableSelfProtection(false);
        if(sm.cancelDeviceOwner()){
            AppManager.uninstallApp(context,context.getPackageName());
            // Runs right after the uninstall request, on the success path only.
            ActivityUtils.killAll();
        }else {
            DialogUtils.show(getActivity(),"卸载失败");
        }
    }

    /**
     * Shows manual steps for allowing background running and auto start. It is skipped in admin
     * mode or when the app is device owner, where these steps are not needed.
     */
    private void alertOpenBackRunning(){
        if(GrayBoxManager.isAdminModeEnabled() ||
           SafeManager.getInstance().isDeviceOwner()){
            DialogUtils.show(getActivity(),"当前是设备管理员模式，无需操作");
            return;
        }
        String msg = "";
        // Devices matched by this DeviceUtils check get longer, three-switch instructions, and the
        // button below first tries that device's settings dashboard.
        if(DeviceUtils.isHuaweiOrHonorDevice()){
            msg = "1.打开系统【设置】，点击【应用/应用管理】\n2.点击【应用启动管理/启动管理】，进入启动管理界面。\n"+
                    "3.找到【"+getString(R.string.app_name)+"】，点击应用右边的开关将其【关闭】，并在弹出的界面中开启【允许自启动】、" +
                    "【允许关联启动】和【允许后台活动】三个开关。";
        }else {
            msg = "1.打开系统【设置】，点击【应用/应用管理】\n2.点击【应用启动管理/启动管理】，进入启动管理界面。\n"+
                    "3.找到【"+getString(R.string.app_name)+"】，点击并开启权限\n";
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title).setMessage(msg)
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(DeviceUtils.isHuaweiOrHonorDevice()){
                            // When AppManager.start reports that it could not open that activity,
                            // the generic system settings screen is opened instead.
                            if(!AppManager.start(getActivity(), "com.android.settings",
                                    "com.android.settings.Settings$AppAndNotificationDashboardActivity")){
                                AppManager.startAction(getActivity(), Settings.ACTION_SETTINGS);
                            }
                        }else {
                            AppManager.startAction(getActivity(), Settings.ACTION_SETTINGS);
                        }
                    }
                }).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes a usage-stats request made in onPreferenceChange. The switch is only ever
        // turned on here; if access is still missing it stays as it was.
        if(mRequestUsageStats){
            mRequestUsageStats = false;
            if(PermissionUtils.canUsageStats(getActivity())){
                Config.ignoreOnTopRunning = true;
                ((SwitchPreference)pm.findPreference(getString(R.string.key_ignore_on_top_running))).setChecked(true);
            }
        }
        // For notification access, both outcomes are written back, so the switch and Config follow
        // the access actually granted. setChecked does not call the change listener, so this does
        // not loop.
        if(mRequestNotification){
            mRequestNotification = false;
            if(PermissionUtils.canAccessNotification(getActivity())){
                Config.ignoreOnNotification = true;
                ((SwitchPreference)pm.findPreference(getString(R.string.key_ignore_on_notification))).setChecked(true);
            }else {
                Config.ignoreOnNotification = false;
                ((SwitchPreference)pm.findPreference(getString(R.string.key_ignore_on_notification))).setChecked(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to PermissionUtils, which calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        PermissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions, boolean isAll) {
        // Only the storage request for exporting (code 1000) is handled. With partial grants the
        // export is skipped and the app settings page is opened.
        if (requestCode == 1000) {
            if(isAll){
                exportSelf();
            }else {
                PermissionUtils.goAppSettings(getActivity());
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions, boolean isAll) {
        // A denial for any request code sends the user to the app settings page to grant it
        // manually.
        PermissionUtils.goAppSettings(getActivity());
    }
}
