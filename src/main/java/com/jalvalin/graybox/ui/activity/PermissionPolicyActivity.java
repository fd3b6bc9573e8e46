/*
 * Shows the permission policies of one app, named by the packageName extra, and lets the user
 * change each policy's state. refresh loads the list from SafeManager on a background thread and
 * hands it to the UI thread. There initPolicy fills the adapter and swaps between the list and the
 * empty-status view. The menu button either toggles a detail mode, which reloads the list, or
 * opens AppOpsActivity. Each row's drop-down applies a chosen state to every permission in that
 * policy.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.permission.PermissionPolicy;
import com.jalvalin.graybox.permission.PermissionPolicyAdapter;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.widget.TitleView;

import java.util.List;

public class PermissionPolicyActivity extends GrayBoxActivity implements PopupMenu.OnMenuItemClickListener, PermissionPolicyAdapter.OnDropClickListener {

    private String packageName;

    private ListView mListView;
    private TextView mStatusView;

    private List<PermissionPolicy> mPolicyList;
    private PermissionPolicyAdapter mPolicyAdapter;

    private TitleView mTitleView;

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_permission_policy);
        return false;
    }

    @Override
    protected void initView() {
        mListView = $(R.id.mListView);
        mStatusView = $(R.id.mStatusView);
        $(R.id.mMenuButton).setOnClickListener(this);

        mTitleView = $(R.id.mTitleView);
    }

    @Override
    protected void initData(Context context) {
        // Without a package name there is nothing to show, so the activity closes before the
        // adapter is created.
        packageName = getIntent().getStringExtra("packageName");
        if (packageName == null) {
            finish();
            return;
        }

        mTitleView.setText(AppManager.getAppLabel(packageName));

        // The adapter starts with no data; refresh supplies the list asynchronously.
        mPolicyAdapter = new PermissionPolicyAdapter(this, null);
        mListView.setAdapter(mPolicyAdapter);
        mPolicyAdapter.setOnDropClickListener(this);

        refresh();
    }

    private void refresh() {
        // Loading runs off the UI thread. Locking on the class object keeps two loads, such as
        // from quick detail-mode toggles, from running at the same time. mPolicyList is assigned
        // only on the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (PermissionPolicyActivity.class) {
                    final List<PermissionPolicy> policyList = mSafeManager.getAppPermissionPolicyList(getThis(), packageName, Config.permPolicyDetailMode);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPolicyList = policyList;
                            initPolicy();
                        }
                    });
                }
            }
        }.start();
    }

    private void initPolicy() {
        mPolicyAdapter.setPolicy(mPolicyList);
        mPolicyAdapter.notifyDataSetChanged();

        // A list that CollectionTk.has rejects, such as an empty one, hides the list and shows the
        // status view instead.
        if (CollectionTk.has(mPolicyList)) {
            mListView.setVisibility(View.VISIBLE);
            mStatusView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mStatusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void viewClick(View v) {
        PopupMenu popupMenu = UIUtils.makePopupMenu(this, R.menu.permission_policy, v, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mi_detail_mode: {
                        // The mode is flipped in memory and the list is reloaded with the new
                        // value.
                        Config.permPolicyDetailMode = !Config.permPolicyDetailMode;
                        refresh();
                        break;
                    }
                    case R.id.mi_app_ops: {
                        Intent i = new Intent(me, AppOpsActivity.class);
                        i.putExtra("package", packageName);
                        startActivity(i);
                        break;
                    }
                }
                return true;
            }
        });

        MenuItem detailModeMenuItem = popupMenu.getMenu().findItem(R.id.mi_detail_mode);
        detailModeMenuItem.setCheckable(Config.permPolicyDetailMode);
        detailModeMenuItem.setChecked(Config.permPolicyDetailMode);

        popupMenu.show();
    }

    @Override
    public void onDropClick(View dropView, final int index) {
        // The policy is captured when the menu opens, so the handler acts on that row even if
        // mPolicyList is replaced later.
        final PermissionPolicy policy = mPolicyList.get(index);
        PopupMenu popupMenu = UIUtils.makePopupMenu(this, R.menu.permission_picker, dropView, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Policies without permissions are ignored. The two policy states ask for a
                // license first and stop if alertLicense returns true. For any other menu item,
                // state stays 0.
                if (policy.hasPermissions()) {
                    int state = 0;
                    switch (menuItem.getItemId()) {
                        case R.id.mi_deny:
                            state = PermissionPolicy.STATE_DENY;
                            break;
                        case R.id.mi_allow:
                            state = PermissionPolicy.STATE_ALLOW;
                            break;
                        case R.id.mi_policy_allow:
                            if (LicenseManager.alertLicense(me)) {
                                return false;
                            }
                            state = PermissionPolicy.STATE_POLICY_ALLOW;
                            break;
                        case R.id.mi_policy_deny:
                            if (LicenseManager.alertLicense(me)) {
                                return false;
                            }
                            state = PermissionPolicy.STATE_POLICY_DENY;
                            break;
                    }
                    boolean isDeviceOwner = mSafeManager.isDeviceOwner();
                    Dbg.print("isDeviceOwner", isDeviceOwner);
                    // all stays true unless a device-owner call reports failure, and only while it
                    // is true is the row's state updated. For example, if two of three permissions
                    // succeed, policy.state keeps its old value, but the list is still redrawn.
                    boolean all = true;
                    for (String permission : policy.permissions) {
                        // A device owner can set all four states. Otherwise only allow and deny
                        // are applied, through setPackagePermission, and the policy states do
                        // nothing.
                        if (isDeviceOwner) {
                            if (!mSafeManager.setPermissionPolicyState(packageName, permission, state)) {
                                all = false;
                            }
                        } else if (state == PermissionPolicy.STATE_ALLOW) {
                            mSafeManager.setPackagePermission(packageName, permission, true);
                        } else if (state == PermissionPolicy.STATE_DENY) {
                            mSafeManager.setPackagePermission(packageName, permission, false);
                        }
                    }
                    if (all) {
                        policy.state = state;
                    }
                    mPolicyAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        // The policy options are enabled only for a device owner, matching the loop above, where
        // only a device owner applies them.
        boolean isDeviceOwner = mSafeManager.isDeviceOwner();
        popupMenu.getMenu().findItem(R.id.mi_policy_allow).setEnabled(isDeviceOwner);
        popupMenu.getMenu().findItem(R.id.mi_policy_deny).setEnabled(isDeviceOwner);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
