/*
 * Lists user-restriction switches and applies each toggle through SafeManager. The switch list is
 * built at construction, then trimmed and marked from the current restrictions in initData and
 * handed to SafeSwitchAdapter. The adapter's callback, onSafeSwitchUpdate, sets a restriction,
 * verifies it, and starts or stops the control-mode service when needed.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.SafeSwitch;
import com.jalvalin.graybox.ui.SafeSwitchAdapter;
import com.jalvalin.graybox.widget.GeneralRecyclerView;

import java.util.List;
import java.util.Set;

public class RestrictionActivity extends GrayBoxActivity implements SafeSwitchAdapter.OnSafeSwitchListener {

    private List<SafeSwitch> mSwitches;
    private SafeSwitchAdapter mSafeSwitchAdapter;

    private GeneralRecyclerView mListView;

    public RestrictionActivity() {
        mSwitches = SafeManager.makeSafeSwitches();
    }

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restriction);
        return false;
    }

    @Override
    protected void initView() {
        mListView = $(R.id.mListView);
    }

    @Override
    protected void initData(Context context) {
        // The first switch returned by makeSafeSwitches is not shown on this screen. Positions
        // from the adapter index this trimmed list.
        mSwitches.remove(0);
        Set<String> restrictions = mSafeManager.getUserRestrictions();

        // When no restriction set is returned, every switch keeps the disabled value it was built
        // with.
        if (restrictions != null) {
            for (SafeSwitch safeSwitch : mSwitches) {
                safeSwitch.disabled = restrictions.contains(safeSwitch.id);
            }
        }
        mListView.closeItemAnimator();
        mSafeSwitchAdapter = new SafeSwitchAdapter(this, mSwitches);
        mListView.setAdapter(mSafeSwitchAdapter);
        mListView.setVerticalDivider(true);
        mSafeSwitchAdapter.setOnSafeSwitchListener(this);

        LicenseManager.alertLicense(this);
        GrayBoxManager.alertAdminOrRootMode(me, false);
    }

    @Override
    public void onSafeSwitchUpdate(int position, boolean disabled) {
        // Nothing changes when alertLicense returns true.
        if (LicenseManager.alertLicense(this)) {
            return;
        }
        SafeSwitch safeSwitch = mSwitches.get(position);
        // A change counts only if the call succeeds and reading the restriction back gives the
        // requested value. Otherwise the row keeps its state and a failure toast is shown.
        if (mSafeManager.setUserRestrictions(safeSwitch.id, disabled)
            && mSafeManager.hasUserRestrictions(safeSwitch.id) == disabled) {

            safeSwitch.disabled = disabled;
            mSafeSwitchAdapter.notifyItemRangeChanged(position, 1);
            Dbg.print("成功");

            mSafeManager.updateUserSwitch(safeSwitch.id, disabled);

            // In lock-enter control mode, disabling a control-mode switch stops the service only
            // when isControlModeSwitchDisabled reports true, while enabling one always starts it.
            if (SafeManager.isLockEnterControlMode() && mSafeManager.isControlModeSwitch(safeSwitch.id)) {
                if (disabled) {
                    if (mSafeManager.isControlModeSwitchDisabled()) {
                        GrayBoxManager.stopControlModeService(this);
                    }
                } else {
                    GrayBoxManager.startControlModeService(this);
                }
            }

        } else {
            showToast("操作失败");
        }
    }

    @Override
    public void viewClick(View v) {

    }

}
