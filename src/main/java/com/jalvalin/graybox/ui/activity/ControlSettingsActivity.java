/*
 * Shows a ControlFragment inside mSettingsLayout, placed during initView; initData and viewClick
 * are empty, so all settings behaviour lives in the fragment.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.ui.fragment.ControlFragment;

public class ControlSettingsActivity extends GrayBoxActivity {

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_control_settings);
        return false;
    }

    @Override
    protected void initView() {
        getFragmentManager().beginTransaction().replace(R.id.mSettingsLayout, new ControlFragment()).commit();
    }

    @Override
    protected void initData(Context context) {
    }

    @Override
    public void viewClick(View v) {
    }
}
