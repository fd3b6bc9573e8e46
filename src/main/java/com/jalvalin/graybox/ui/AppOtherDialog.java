/*
 * Builds a two-tab AlertDialog for one app: the first tab holds switches that block uninstalling
 * the app and disable package control, and the second lists delegation scopes with a check per row
 * and a select-all toggle. Every change passes the license and admin-mode alerts first, and scope
 * changes also require that the package is not hidden. Only then is it written through
 * SafeManager, and the on-screen state follows what SafeManager reports back. mScopeList is the
 * shared state behind the adapter rows, the select-all icon and the item clicks. setApp must be
 * called before show, because show and every handler read app.
 */
package com.jalvalin.graybox.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.DelegationScope;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AppOtherDialog implements TabLayout.BaseOnTabSelectedListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private Context mContext;
    private ViewGroup mAppPageView;
    private ViewGroup mScopePageView;
    private View mSelectAllView;
    /**
     * Set through setApp; show reads its icon and name, and the init methods and every handler
     * read its packageName, so a null value fails as soon as show runs.
     */
    private App app;
    /**
     * Filled in initDelegation; element n is drawn as row n by ScopeAdapter, and its enabled flags
     * are the checks the user sees.
     */
    private List<DelegationScope> mScopeList;
    private ImageView mSelectAllImage;
    private ScopeAdapter mScopeAdapter;
    
    public AppOtherDialog(Context ctx) {
        mContext = ctx;
    }
    
    @SuppressLint("InflateParams")
    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_other, null);
        TabLayout tabLayout = view.findViewById(R.id.mTabLayout);
        mAppPageView = view.findViewById(R.id.mAppPageView);
        mScopePageView = view.findViewById(R.id.mScopePageView);
        mSelectAllView = view.findViewById(R.id.mSelectAllView);
        tabLayout.addTab(tabLayout.newTab().setText("应用控制"));
        tabLayout.addTab(tabLayout.newTab().setText("授予权限"));
        tabLayout.addOnTabSelectedListener(this);
        // Tab 0 is the app control page and tab 1 the scope page, matching the positions that
        // onTabSelected tests.
        tabLayout.getTabAt(0).select();

        // Both init methods read app and fill views inside the inflated layout, so they run before
        // the dialog is built around that layout.
        initControl();
        initDelegation();

        new AlertDialog.Builder(mContext)
                .setIcon(app.icon)
                .setTitle(app.name)
                .setView(view)
                .create()
                .show();
    }

    private void initControl() {
        Switch appUninstallSwitch = mAppPageView.findViewById(R.id.sw_block_delete);
        Switch appControlDisabledSwitch = mAppPageView.findViewById(R.id.sw_disable_control);
        // The disable-control switch is visible only on API 30 (R) and above; below that it is
        // GONE but still gets its checked state and listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            appControlDisabledSwitch.setVisibility(View.VISIBLE);
        } else {
            appControlDisabledSwitch.setVisibility(View.GONE);
        }

        appUninstallSwitch.setChecked(SafeManager.getInstance().isUninstallBlocked(app.packageName));
        appControlDisabledSwitch.setChecked(SafeManager.getInstance().isPackageControlDisabled(app.packageName));
        // Listeners are attached after setChecked, so loading the stored state does not fire
        // onCheckedChanged and write the same value back.
        appUninstallSwitch.setOnCheckedChangeListener(this);
        appControlDisabledSwitch.setOnCheckedChangeListener(this);
    }

    private void initDelegation() {
        TextView tvName = mSelectAllView.findViewById(R.id.tv_name);
        tvName.setText("全选");
        mSelectAllImage = mSelectAllView.findViewById(R.id.iv_checked);

        mSelectAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same three gates as onItemClick; if any alert or toast is shown, the scopes
                // stay unchanged. The cast requires mContext to be an Activity.
                if (LicenseManager.alertLicense(mContext)) {
                    return;
                }
                if (GrayBoxManager.alertAdminMode((Activity)mContext)) {
                    return;
                }
                if (AppManager.isPackageHidden(app.packageName)) {
                    ToastUtils.show(mContext, "应用已隔离，无法进行此操作");
                    return;
                }
                updateSelected();
            }
        });

        ListView mListView = mScopePageView.findViewById(R.id.mListView);
        mScopeList = SafeManager.makeDelegationScopeList();
        List<String> delegatedList = SafeManager.getInstance().getDelegatedScopes(app.packageName);
        // Rows whose scope key appears in the delegated list become checked; the others keep the
        // value makeDelegationScopeList gave them, and a null list changes none.
        for (DelegationScope scope : mScopeList) {
            if ((delegatedList != null) && delegatedList.contains(scope.scope)) {
                scope.enabled = true;
            }
        }
        mScopeAdapter = new ScopeAdapter();
        mListView.setAdapter(mScopeAdapter);
        // The select-all icon is set only after the rows are marked, so it reflects the loaded
        // state.
        if (isAllSelected()) {
            mSelectAllImage.setImageResource(R.drawable.ic_hw_checked);
        } else {
            mSelectAllImage.setImageResource(R.drawable.ic_hw_unchecked);
        }
        mListView.setOnItemClickListener(this);
    }

    /**
     * Works as a toggle: if every row is checked, all are cleared; otherwise all are checked. For
     * example, with 3 of 5 checked, a click checks all 5 and sends all 5 keys. An empty list
     * counts as all selected, so an empty list is sent.
     */
    private void updateSelected() {
        List<String> finalList;
        //不全选的话就是全选
        if (isAllSelected()) {
            //全不选
            for (DelegationScope scope : mScopeList) {
                scope.enabled = false;
            }
            mSelectAllImage.setImageResource(R.drawable.ic_hw_unchecked);
        } else {
            //全选
            for (DelegationScope scope : mScopeList) {
                scope.enabled = true;
            }
            mSelectAllImage.setImageResource(R.drawable.ic_hw_checked);
        }

        // After either loop, this collects either every scope key or none.
        List<String> selectList = new ArrayList<>();
        for (DelegationScope scope : mScopeList) {
            if (scope.enabled) {
                selectList.add(scope.scope);
            }
        }
        SafeManager.getInstance().setDelegatedScopes(app.packageName, selectList);

        // Re-reads what SafeManager actually holds so the rows and the select-all icon show the
        // applied result rather than the request. A null result unchecks every row.
        finalList = SafeManager.getInstance().getDelegatedScopes(app.packageName);
        for (DelegationScope scope : mScopeList) {
            if ((finalList != null) && finalList.contains(scope.scope)) {
                scope.enabled = true;
            } else {
                scope.enabled = false;
            }
        }
        if (isAllSelected()) {
            mSelectAllImage.setImageResource(R.drawable.ic_hw_checked);
        } else {
            mSelectAllImage.setImageResource(R.drawable.ic_hw_unchecked);
        }

        //数据发生改变后，需要重新从Adapter获取数据进行绘制
        mScopeAdapter.notifyDataSetChanged();
    }

    /**
     * Stops at the first unchecked row; an empty list returns true because the loop never runs.
     */
    public boolean isAllSelected() {
        //判断是否全选
        boolean isAll = true;
        for (DelegationScope scope : mScopeList) {
            if (!scope.enabled) {
                isAll = false;
                break;
            }
        }

        return isAll;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Position 0 shows the app page and any other position shows the scope page; INVISIBLE
        // keeps the hidden page's layout space, unlike GONE.
        if (tab.getPosition() == 0) {
            mAppPageView.setVisibility(View.VISIBLE);
            mScopePageView.setVisibility(View.INVISIBLE);
        } else {
            mAppPageView.setVisibility(View.INVISIBLE);
            mScopePageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (LicenseManager.alertLicense(mContext)) {
            return;
        }
        if (GrayBoxManager.alertAdminMode((Activity)mContext)) {
            return;
        }
        if (AppManager.isPackageHidden(app.packageName)) {
            ToastUtils.show(mContext, "应用已隔离，无法进行此操作");
            return;
        }
        // The position indexes mScopeList directly, because row n of the adapter draws element n.
        DelegationScope scope = mScopeList.get(position);
        // The local flag flips only when SafeManager reports success; on failure the row and the
        // icon stay as they were.
        if (SafeManager.getInstance().setDelegatedScope(app.packageName, scope.scope, !scope.enabled)) {
            scope.enabled = !scope.enabled;
            // Checking a row can complete the set, so the icon turns checked only if every row is
            // now on; unchecking any row always breaks "all", so the icon is cleared
            // unconditionally.
            if (scope.enabled) {
                if (isAllSelected()) {
                    mSelectAllImage.setImageResource(R.drawable.ic_hw_checked);
                }
            } else {
                mSelectAllImage.setImageResource(R.drawable.ic_hw_unchecked);
            }

            //数据发生改变后，需要重新从Adapter获取数据进行绘制
            mScopeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean ok = false;
        // When a gate shows an alert, the switch is set back to its previous value through
        // UIUtils, with this listener passed along.
        if (LicenseManager.alertLicense(mContext)) {
            UIUtils.setChecked(buttonView, !isChecked, this);
            return;
        }
        if (GrayBoxManager.alertAdminMode((Activity)mContext)) {
            UIUtils.setChecked(buttonView, !isChecked, this);
            return;
        }
        // An id that matches neither case leaves ok false, so the switch is reverted below.
        switch (buttonView.getId()) {
            case R.id.sw_block_delete:
                ok = SafeManager.getInstance().setUninstallBlocked(app.packageName, isChecked);
                break;
            case R.id.sw_disable_control:
                ok = SafeManager.getInstance().setControlDisabledPackageResult(app.packageName, isChecked);
                break;
        }
        if (!ok) {
            // The listener is detached while reverting, so the setChecked call does not re-enter
            // this method and write the reverted value.
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!isChecked);
            buttonView.setOnCheckedChangeListener(this);
        }
    }

    public void setApp(App app) {
        this.app = app;
    }

    private class ScopeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list shows zero rows.
            return mScopeList == null ? 0 : mScopeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                // 加载布局
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_scope, null);
                holder.tv_name = convertView.findViewById(R.id.tv_name);
                holder.iv_checked = convertView.findViewById(R.id.iv_checked);

                convertView.setTag(holder);
            } else {
                // 复用布局
                holder = (ViewHolder) convertView.getTag();
            }
            DelegationScope scope = mScopeList.get(position);
            holder.tv_name.setText(scope.name);
            if (scope.enabled) {
                holder.iv_checked.setImageResource(R.drawable.ic_hw_checked);
            } else {
                holder.iv_checked.setImageResource(R.drawable.ic_hw_unchecked);
            }
            return convertView;
        }
        
        class ViewHolder {
            TextView tv_name;
            ImageView iv_checked;
        }
    }
}
