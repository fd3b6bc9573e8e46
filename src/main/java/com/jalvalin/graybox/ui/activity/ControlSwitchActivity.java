/*
 * Lists the safe switches chosen for control mode and lets the user pick them again with
 * SwitchPickerDialog. initData builds an id-to-switch map from SafeManager.getSwitches and
 * resolves the saved ids through it. After a pick, the new ids are saved. If control mode is on,
 * ids in the comparison's addList get their user restriction turned on, and ids in its removeList
 * get it turned off. The control service is updated after every pick.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.SafeSwitch;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.ui.SwitchPickerDialog;
import com.jalvalin.graybox.widget.GeneralRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlSwitchActivity extends GrayBoxActivity {

    private GeneralRecyclerView mListView;

    private ControlSwitchAdapter mSwitchAdapter;
    private List<SafeSwitch> mSafeSwitches = new ArrayList<>();
    private Map<String, SafeSwitch> mSafeSwitchMap = new HashMap<>();
    /**
     * Rows come from this list, which initData fills once in saved-id order.
     */
    private List<SafeSwitch> mSelectedSwitches = new ArrayList<>();

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_control_mode_funs);
        return false;
    }

    @Override
    protected void initView() {
        mListView = $(R.id.mListView);
        $(R.id.mPickButton).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {
        mSafeSwitches.addAll(SafeManager.getSwitches());
        for (SafeSwitch s: mSafeSwitches) {
            mSafeSwitchMap.put(s.id, s);
        }

        List<String> switchIds = mSafeManager.getControlModeSwitches();
        for (String id: switchIds) {
            SafeSwitch s = mSafeSwitchMap.get(id);
            // A saved id with no matching switch is skipped, so it is neither shown nor offered as
            // selected in the picker.
            if (s != null) mSelectedSwitches.add(s);
        }

        mListView.closeItemAnimator();
        mListView.setAdapter(mSwitchAdapter = new ControlSwitchAdapter());
        mListView.setVerticalDivider(true);

        GrayBoxManager.alertAdminOrRootMode(me, true);
    }

    @Override
    public void viewClick(View v) {
        if (v.getId() == R.id.mPickButton) {
            // When alertLicense returns true, the picker never opens.
            if (LicenseManager.alertLicense(me)) return;
            // The old ids are captured before the dialog opens, so the comparison after a pick is
            // against the selection as it was at that moment.
            final List<String> oldIds = new ArrayList<>();
            for (SafeSwitch s: mSelectedSwitches) {
                oldIds.add(s.id);
            }
            SwitchPickerDialog dialog = new SwitchPickerDialog(this);
            dialog.setSafeSwitches(mSafeSwitches);
            dialog.setSelectedSwitches(mSelectedSwitches);
            dialog.setOnSwitchPickListener(new SwitchPickerDialog.OnSwitchPickListener() {
                @Override
                public void onSwitchPick(List<SafeSwitch> safeSwitches) {
                    List<String> newIds = new ArrayList<>();
                    for (SafeSwitch s: safeSwitches) {
                        newIds.add(s.id);
                    }
                    mSafeManager.setControlModeSwitches(newIds);
                    mSwitchAdapter.notifyDataSetChanged();
                    // Restrictions are only changed while control mode is active; otherwise only
                    // the id list is stored.
                    if (SafeManager.isControlMode()) {
                        CollectionTk.CompareResult<String> result = CollectionTk.compare(oldIds, newIds);
                        if (!result.isSame()) {
                            // Fetched once before the loop, so restrictions set inside the loop do
                            // not change this snapshot.
                            Set<String> userRestrictions = mSafeManager.getUserRestrictions();
                            if (result.hasAdds()) {
                                for (String s: result.addList) {
                                    // An id that already has a user restriction is left alone.
                                    if (!userRestrictions.contains(s)) {
                                        mSafeManager.setUserRestrictions(s, true);
                                    }
                                }
                            }
                            if (result.hasRemoves()) {
                                for (String s: result.removeList) {
                                    // Removed ids are not turned off if they appear in the user's
                                    // disabled switches, so a restriction the user set themselves
                                    // stays on. This set is fetched again on each pass.
                                    if (!mSafeManager.getUserDisabledSwitches().contains(s)) {
                                        mSafeManager.setUserRestrictions(s, false);
                                    }
                                }
                            }
                        }
                    }
                    // Runs after every pick, even when control mode is off or the selection did
                    // not change.
                    mGrayBoxManager.updateControlService(me);
                }
            });
            dialog.show();
        }
    }

    class ControlSwitchAdapter extends RecyclerView.Adapter<ControlSwitchAdapter.MyViewHolder> {
        @Override
        public ControlSwitchAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(me).inflate(R.layout.list_item_control_mode_switch, parent, false));
        }

        @Override
        public void onBindViewHolder(ControlSwitchAdapter.MyViewHolder holder, int position) {
            SafeSwitch s = mSelectedSwitches.get(position);
            holder.tv_name.setText(s.name);
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list instead of throwing.
            return mSelectedSwitches == null ? 0 : mSelectedSwitches.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_name;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_name = itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
