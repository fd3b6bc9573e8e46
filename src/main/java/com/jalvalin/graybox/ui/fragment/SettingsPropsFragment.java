/*
 * Lists every row of one Android settings table (system, secure or global, chosen by the "page"
 * argument) in a recycler view and lets the user edit a row. initData reads the page and loads the
 * rows through getProps. It hands that same mProps list to the adapter, so changes to list entries
 * show after a notify call. A click checks the license and shell mode and opens an edit dialog.
 * The dialog's result is written with a "settings put" shell command through mSafeManager and read
 * back, and the row is updated only when the read-back value matches the request. refreshProp and
 * containsProp let other code add rows to that shared list and test names against it.
 */
package com.jalvalin.graybox.ui.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.SettingsProp;
import com.jalvalin.graybox.common.SystemSettings;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.ui.EditSettingsPropDialog;
import com.jalvalin.graybox.ui.OnRecyclerViewItemClickListener;
import com.jalvalin.graybox.ui.SettingsPropsAdapter;
import com.jalvalin.graybox.utils.IOUtils;
import com.jalvalin.graybox.widget.GeneralRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsPropsFragment extends BaseFragment implements OnRecyclerViewItemClickListener {

    private GeneralRecyclerView mPropsView;

    private SettingsPropsAdapter mPropsAdapter;

    private List<SettingsProp> mProps;

    /**
     * 0 selects the system table, 1 the secure table and any other value the global table; it
     * stays 0 when the fragment has no arguments.
     */
    private int page;

    @Override
    protected int bindView() {
        return R.layout.fragment_settings_props;
    }

    @Override
    protected void initView(View view) {
        mPropsView = view.findViewById(R.id.mPropsView);
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            page = bundle.getInt("page");
        }
        // mProps must be filled before the adapter is built, because the adapter and the click
        // handler index the same list by position.
        mProps = getProps();
        mPropsAdapter = new SettingsPropsAdapter(getActivity(), mProps);
        mPropsView.setAdapter(mPropsAdapter);
        mPropsView.setVerticalDivider(true);
        mPropsView.closeItemAnimator();
        mPropsAdapter.setOnRecyclerViewItemClickListener(this);
    }

    /**
     * Returns the rows sorted by name, ignoring case. It returns an empty list below Android 8.0,
     * where this four-argument query does not exist, and returns the rows read so far, unsorted,
     * if reading throws.
     */
    private List<SettingsProp> getProps() {
        Uri uri;
        if (page == 0) {
            uri = Settings.System.CONTENT_URI;
        } else if (page == 1) {
            uri = Settings.Secure.CONTENT_URI;
        } else{//global
            uri = Settings.Global.CONTENT_URI;
        }
        List<SettingsProp> props = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cursor = getContext().getContentResolver().query(uri, null, null, null);
                if (cursor != null && cursor.getColumnCount() >= 2) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String value = cursor.getString(cursor.getColumnIndex("value"));
                        // Rows with a null or empty name are dropped, so only value can be null in
                        // the result.
                        if (name == null || name.isEmpty()) continue;
                        // The reference comparison holds because uri was assigned from this same
                        // constant; in the global table, names that GrayBoxManager flags as its
                        // own keys are hidden.
                        if (uri == Settings.Global.CONTENT_URI && GrayBoxManager.isGrayBoxKey(name)) continue;
                        props.add(new SettingsProp(name, value));
                    }
                    Collections.sort(props, new Comparator<SettingsProp>() {
                        @Override
                        public int compare(SettingsProp o1, SettingsProp o2) {
                            // Example: "Brightness" and "alarm" are compared as "brightness" and
                            // "alarm", so alarm sorts first.
                            return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
                        }
                    });
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }finally {
            // Runs on every path, including when the query throws or the SDK check skips it and
            // cursor is still null.
            IOUtils.close(cursor);
        }
        return props;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, final int position) {
        // If either alert returns true, the edit is abandoned before any dialog opens.
        if (LicenseManager.alertLicense(getActivity())) return;
        if (GrayBoxManager.alertShellMode(getActivity(), false)) return;

        final SettingsProp editedProp = mProps.get(position);
        EditSettingsPropDialog dialog = new EditSettingsPropDialog(getActivity(), editedProp);
        dialog.setOnSettingsPropListener(new EditSettingsPropDialog.OnSettingsPropListener() {
            @Override
            public void onSettingsPropChanged(SettingsProp prop) {
                String changedNewValue;
                // The value is read back from the same table the command wrote to, so a write the
                // shell rejected leaves changedNewValue different from the requested value.
                if (page == 0) {
                    mSafeManager.exec("settings put system " + shellQuote(prop.name) + " " + shellQuote(prop.value));
                    changedNewValue = SystemSettings.getSystemString(getContext(), prop.name);
                } else if (page == 1) {
                    mSafeManager.exec("settings put secure " + shellQuote(prop.name) + " " + shellQuote(prop.value));
                    changedNewValue = SystemSettings.getSecureString(getContext(), prop.name);
                } else {//global
                    mSafeManager.exec("settings put global " + shellQuote(prop.name) + " " + shellQuote(prop.value));
                    changedNewValue = SystemSettings.getGlobalString(getContext(), prop.name);
                }
                if (TextTk.equalsFull(prop.value, changedNewValue)) {
                    // editedProp still holds the value from before the edit; old "1", requested
                    // "0", read back "0" gives changed = true.
                    boolean changed = !TextTk.equalsFull(editedProp.value, changedNewValue);
                    editedProp.value = changedNewValue;
                    editedProp.changed = changed;
                    // Only the clicked row is redrawn.
                    mPropsAdapter.notifyItemRangeChanged(position, 1);
                }
            }
        });
        dialog.show();
    }

    /***
     * 添加或者修改属性值之后调用刷新列表
     * @param prop
     */
    public void refreshProp(SettingsProp prop) {
        // The new row is appended at the end rather than at its sorted position and is marked as
        // changed; nothing happens if initData has not yet built the list.
        if (mProps != null) {
            mProps.add(prop);
            prop.changed = true;
            mPropsAdapter.notifyDataSetChanged();
        }
    }

    /***
     * 判断属性是否存在
     * @param name
     * @return
     */
    public boolean containsProp(String name) {
        // Exact, case-sensitive match on name across the loaded rows.
        for (SettingsProp prop : mProps) {
            if (name.equals(prop.name)) {
                return true;
            }
        }
        return false;
    }

    public void refreshUI() {
        mPropsAdapter.notifyDataSetChanged();
    }

    /**
     * Wraps the text in single quotes and turns each embedded quote into '\'' so the shell keeps
     * it as one argument: it's becomes 'it'\''s', and null becomes 'null'.
     */
    public static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }
}
