/*
 * Edits one stored Wi-Fi SSID rule, made of a mode (allow-list or deny-list) and SSIDs entered one
 * per line. initData fills the screen through refresh and then calls LicenseManager.alertLicense,
 * whose dismiss listener closes the activity. Choosing a mode in the popup only changes
 * isWhiteMode and the label. Nothing is stored until the save button passes the mode and the
 * parsed SSIDs to mSafeManager.setWifiSsidPolicy.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.WifiSsidRule;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.utils.ArrayUtils;

import java.util.List;

public class WifiPolicyActivity extends GrayBoxActivity {

    private TextView tv_mode;
    private EditText et_ssids;
    private WifiSsidRule mSsidRule;
    /**
     * True when the SSIDs form an allow-list. It starts false, so with no stored rule the screen
     * opens in deny mode.
     */
    private boolean isWhiteMode;

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wifi_policy);
        return false;
    }

    @Override
    protected void initView() {
        tv_mode = $(R.id.tv_mode);
        et_ssids = $(R.id.et_ssids);
        $(R.id.vg_mode).setOnClickListener(this);
        $(R.id.bn_save).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {
        refresh();
        // If this shows a license dialog, dismissing it finishes this screen.
        LicenseManager.alertLicense(this, null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Reloads the stored rule. The SSID box and isWhiteMode are filled only when a rule exists. With
     * no rule, the label follows the isWhiteMode field instead.
     */
    private void refresh(){
        mSsidRule = mSafeManager.getWifiSsidPolicy();
        if(mSsidRule == null){
            if(isWhiteMode){
                tv_mode.setText("允许访问SSID");
            }else {
                tv_mode.setText("禁止访问SSID");
            }
        }else {
            // Stored SSIDs are joined with the same newline separator that the save path splits
            // on, so loading and then saving keeps the list.
            et_ssids.setText(ArrayUtils.collToStr(mSsidRule.ssids, "\n"));
            isWhiteMode = mSsidRule.isWhiteMode;
            if(mSsidRule.isWhiteMode){
                tv_mode.setText("允许访问SSID");
            }else {
                tv_mode.setText("禁止访问SSID");
            }
        }
    }

    @Override
    public void viewClick(View v) {
        switch(v.getId()){
            case R.id.vg_mode:
                UIUtils.showPopupMenu(this, R.menu.wifi_mode_item, v, new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId()){
                            case R.id.mi_allow_wifi:
                                isWhiteMode = true;
                                tv_mode.setText("允许访问SSID");
                                break;
                            case R.id.mi_deny_wifi:
                                isWhiteMode = false;
                                tv_mode.setText("禁止访问SSID");
                                break;
                        }
                        return false;
                    }
                });
                break;
            case R.id.bn_save:
                // Trimming drops leading and trailing blank lines. A blank box leaves ssids null
                // instead of an empty list.
                final String ssidText = et_ssids.getText().toString().trim();
                List<String> ssids = null;
                if(!ssidText.isEmpty()){
                    ssids = ArrayUtils.strToList(ssidText, "\n");
                }
                // With no stored SSIDs and none entered there is nothing to save, so the screen
                // closes without calling setWifiSsidPolicy, even if the mode was changed.
                if(isEmptyRule() && CollectionTk.isEmpty(ssids)){
                    finish();
                    break;
                }
                if(mSafeManager.setWifiSsidPolicy(isWhiteMode, ssids)){
                    showToast("保存成功");
                    finish();
                }else {
                    // On failure the screen stays open with the entered text, so the user can
                    // retry.
                    showToast("保存失败");
                }
                break;
        }
    }

    /**
     * True when no rule is stored or when CollectionTk.isEmpty reports its SSID collection empty.
     */
    private boolean isEmptyRule(){
        return mSsidRule == null || CollectionTk.isEmpty(mSsidRule.ssids);
    }
}
