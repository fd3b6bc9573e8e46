/*
 * Hosts ShortcutFragment in the mSettingsLayout container. The fragment is placed in initView, and
 * the screen has no data loading or click handling of its own.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.ui.fragment.ShortcutFragment;

public class ShortcutSettingsActivity extends GrayBoxActivity {

	@Override
	protected boolean onCreated(Bundle savedInstanceState) {
		setContentView(R.layout.activity_shortcut_settings);
		return false;
	}

	@Override
	protected void initView() {
		getFragmentManager()
			.beginTransaction()
			.replace(R.id.mSettingsLayout, new ShortcutFragment())
			.commit();
	}

	@Override
	protected void initData(Context context) {
	}

	@Override
	public void viewClick(View view) {
	}
}
