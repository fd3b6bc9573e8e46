/*
 * Hosts the settings screen: the layout provides a container and initView places a new
 * SettingsFragment in it. Data loading and click handling are left empty.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.ui.fragment.SettingsFragment;

public class SettingsActivity extends GrayBoxActivity {

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        return false;
    }

    @Override
    protected void initView() {
        // replace removes whatever fragment the container already holds, using the platform
        // fragment manager.
        getFragmentManager().beginTransaction().replace(R.id.mSettingsLayout, new SettingsFragment()).commit();
    }

    @Override
    protected void initData(Context context) {

    }

    @Override
    public void viewClick(View v) {

    }
}
