/*
 * Hosts VipSettingsFragment on a screen with a status-bar colour and gives it two hooks.
 * setTransparent hides or shows the whole window by setting its alpha to 0 or 1, and
 * updateHomeAlpha sends an ordered broadcast that carries an alpha value.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.ActionID;
import com.jalvalin.graybox.ui.fragment.VipSettingsFragment;

public class VipSettingsActivity extends GrayBoxActivity {

	/**
	 * One intent is reused for every broadcast, and each call overwrites its alpha extra.
	 */
	private Intent	mUpdateHomeIntent	= new Intent(ActionID.ACTION_UPDATE_HOME_ALPHA);

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
    	setStatusBarColorResource(R.color.main_normal);
        setContentView(R.layout.activity_vip_settings);
        return false;
    }

    @Override
    protected void initView () {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.mVipSettingsLayout, new VipSettingsFragment())
                .commit();
    }
    
	public void setTransparent(boolean transparent) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (transparent) {
			// Alpha 0 makes the window fully invisible while it stays in place. The dim amount is
			// only logged.
			lp.alpha = 0f;
			getWindow().setAttributes(lp);
			Dbg.print("dimAmount", lp.dimAmount);
		} else {
			lp.alpha = 1f;
			getWindow().setAttributes(lp);
		}
	}

	public void updateHomeAlpha(int alpha) {
        mUpdateHomeIntent.putExtra("alpha", alpha);
        sendOrderedBroadcast(mUpdateHomeIntent, null);
    }

	@Override
	protected void initData(Context context) {

	}

	@Override
	public void viewClick(View view) {
	}
}
