/*
 * Shows a settings-property editor as three tabbed pages and a popup menu that can add an entry or
 * change the list font. The page index also picks the settings table: page 0 writes with `settings
 * put system`, page 1 with `settings put secure`, and page 2 with `settings put global`. An add
 * counts as done only when the key, read back from the same table, matches the submitted value,
 * and only then is that page's fragment refreshed. A chosen font is stored in Config and every
 * page is redrawn.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.tabs.TabLayout;
import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.SettingsProp;
import com.jalvalin.graybox.common.SystemSettings;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.ui.EditSettingsPropDialog;
import com.jalvalin.graybox.ui.FontPickerDialog;
import com.jalvalin.graybox.ui.MainFragmentPagerAdapter;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.ui.fragment.BaseFragment;
import com.jalvalin.graybox.ui.fragment.SettingsPropsFragment;
import com.jalvalin.graybox.utils.ArrayUtils;
import com.jalvalin.graybox.widget.CustomViewPager;
import com.jalvalin.graybox.widget.MyTabLayout;

import java.util.ArrayList;
import java.util.List;

public class SettingsPropsActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private MyTabLayout	mTabLayout;
	private CustomViewPager mViewPager;
	/**
	 * One fragment per page, in tab order. onMenuItemClick depends on a position in this list
	 * being equal to the ViewPager item index when it picks both the table and the fragment to
	 * refresh.
	 */
	private List<SettingsPropsFragment> fragments = new ArrayList<>();

	@Override
	protected boolean onCreated(Bundle savedInstanceState) {
		setContentView(R.layout.activity_settings_props);
		return false;
	}

	@Override
	protected void initView() {
		mTabLayout = $(R.id.mTabLayout);
		mViewPager = $(R.id.mViewPager);
	}

	@Override
	public void initData(Context context) {
		mTabLayout.setTabMode(TabLayout.MODE_FIXED);
		mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// Each fragment receives its page index, 0 to 2, as its argument, matching the order of
		// the three titles below.
		for (int i = 0; i < 3; i++) {
			fragments.add(BaseFragment.newInstance(SettingsPropsFragment.class, i));
		}
		List<String> titles = ArrayUtils.newArrayList(new String[]{"系统", "安全", "全局"});

		// The raw List cast lets this fragment list pass where the adapter's generic element type
		// is expected.
		mViewPager.setAdapter(new MainFragmentPagerAdapter<>(getSupportFragmentManager(), (List) fragments, titles));
		mViewPager.setNoScroll(false);
		mTabLayout.setupWithViewPager(mViewPager);
		// The offscreen limit equals the page count (3), so no page is torn down when the user
		// moves between tabs.
		mViewPager.setOffscreenPageLimit(fragments.size());

		// Only the menu button is wired to onClick, and the popup it opens reports the chosen item
		// back to onMenuItemClick.
		$(R.id.mMenuButton).setOnClickListener(this);
	}

	@Override
	public void viewClick(View view) {

	}

	@Override
	public void onClick(View view) {
		UIUtils.showPopupMenu(this, R.menu.settings_props, view, this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.mi_add) {
			// 添加
			if (LicenseManager.alertLicense(this)) return false;
			if (GrayBoxManager.alertShellMode(this, false)) return false;

			EditSettingsPropDialog dialog = new EditSettingsPropDialog(this, null);
			dialog.setOnSettingsPropListener(new EditSettingsPropDialog.OnSettingsPropListener() {
				@Override
				public void onSettingsPropChanged(SettingsProp prop) {
					// The page is read when the dialog reports back, not when the menu was opened,
					// so it follows whichever tab is current at that moment.
					int currentItem = mViewPager.getCurrentItem();
					SettingsPropsFragment fragment = fragments.get(currentItem);

					// A name already listed on the current page is rejected before anything is
					// written. A null name skips this check.
					if (prop.name != null && fragment.containsProp(prop.name)) {
						showToast("名称已经存在");
						return;
					}
					String currentValue;
					if (currentItem == 0) {
						mSafeManager.exec("settings put system " + prop.name + " " + prop.value);
						currentValue = SystemSettings.getSystemString(me, prop.name);
					} else if (currentItem == 1) {
						mSafeManager.exec("settings put secure " + prop.name + " " + prop.value);
						currentValue = SystemSettings.getSecureString(me, prop.name);
					} else {
						mSafeManager.exec("settings put global " + prop.name + " " + prop.value);
						currentValue = SystemSettings.getGlobalString(me, prop.name);
					}
					// Success depends on reading the key back, not on the exec call. If
					// TextTk.equalsFull does not find the read-back value equal to the submitted
					// one, the page is left untouched and the failure toast is shown.
					if (TextTk.equalsFull(prop.value, currentValue)) {
						showToast(R.string.add_success);
						fragments.get(currentItem).refreshProp(prop);
					} else {
						showToast(R.string.add_failure);
					}
				}
			});
			dialog.show();
		} else if (itemId == R.id.mi_font) {
			// 选取字体
			new FontPickerDialog(me).setFontName(Config.settingsPropsFontName)
					.setOnFontPickListener(new FontPickerDialog.OnFontPickListener() {
				@Override
				public void onFontPick(FontPickerDialog dialog, String fontName) {
					// The in-memory field and the stored key are both updated before any fragment
					// is refreshed.
					Config.settingsPropsFontName = fontName;
					Config.put("settingsPropsFontName", fontName);
					for (SettingsPropsFragment f : fragments) {
						f.refreshUI();
					}
				}
			}).show();
		}
		// Every path except a blocked add reports the item as handled, including unknown item ids.
		return true;
	}
}
