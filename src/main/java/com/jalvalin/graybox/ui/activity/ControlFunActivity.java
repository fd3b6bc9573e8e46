/*
 * Lets the user choose which system functions belong to control mode. initData loads the saved ids
 * into mControlFuns and the full function list from SafeManager.makeSysFunList. The inner adapter
 * draws each function checked in red if its id is in that set, and unchecked in normal text
 * otherwise. A tap toggles the id and saves the whole set back. It then redraws only that row and
 * asks mGrayBoxManager to update the control service.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.SysFun;
import com.jalvalin.graybox.widget.GeneralRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlFunActivity extends GrayBoxActivity {

    private GeneralRecyclerView mListView;

    private ControlSwitchAdapter mSwitchAdapter;
    /**
     * The empty list is replaced in initData by the list from makeSysFunList.
     */
    private List<SysFun> mSysFuns = new ArrayList<>();
    /**
     * Ids of the checked functions. As a HashSet, repeated ids from storage collapse into one
     * entry.
     */
    private Set<String> mControlFuns = new HashSet<>();

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_control_fun);
        return false;
    }

    @Override
    protected void initView() {
        mListView = $(R.id.mListView);
    }

    @Override
    protected void initData(Context context) {
        mControlFuns.addAll(mSafeManager.getControlModeFuns());
        mSysFuns = SafeManager.makeSysFunList();
        mListView.closeItemAnimator();
        mListView.setAdapter(mSwitchAdapter = new ControlSwitchAdapter());
        mListView.setVerticalDivider(true);

        GrayBoxManager.alertShellMode(me, true);
    }

    private void updateControlModeService() {
        mGrayBoxManager.updateControlService(me);
    }

    @Override
    public void viewClick(View v) {
    }

    class ControlSwitchAdapter extends RecyclerView.Adapter<ControlSwitchAdapter.MyViewHolder> {
        @Override
        public ControlSwitchAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(me).inflate(R.layout.list_item_switch_picker, parent, false));
        }

        @Override
        public void onBindViewHolder(ControlSwitchAdapter.MyViewHolder holder, final int position) {
            final SysFun fun = mSysFuns.get(position);
            holder.tv_name.setText(fun.name);
            if (mControlFuns.contains(fun.id)) {
                holder.iv_checked.setImageResource(R.drawable.ic_hw_checked);
                holder.tv_name.setTextColor(ContextCompat.getColor(me, R.color.red));
            } else {
                holder.iv_checked.setImageResource(R.drawable.ic_hw_unchecked);
                holder.tv_name.setTextColor(ContextCompat.getColor(me, R.color.text_normal));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When alertLicense returns true, the tap changes nothing, neither the set nor
                    // the service.
                    if (LicenseManager.alertLicense(me)) return;
                    if (mControlFuns.contains(fun.id)) {
                        mControlFuns.remove(fun.id);
                    } else {
                        mControlFuns.add(fun.id);
                    }
                    // The whole set is saved on every tap, not just the changed id.
                    mSafeManager.setControlModeFuns(mControlFuns);
                    // Redraws only the tapped row, using the position captured when the row was
                    // bound.
                    mSwitchAdapter.notifyItemRangeChanged(position, 1);
                    // Runs after the save, so the service update follows the newly stored set.
                    updateControlModeService();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list instead of throwing.
            return mSysFuns == null ? 0 : mSysFuns.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_name;
            private ViewGroup vg_checked;
            private ImageView iv_checked;

            public MyViewHolder(View itemView) {
                super(itemView);
                tv_name = itemView.findViewById(R.id.tv_name);
                vg_checked = itemView.findViewById(R.id.vg_checked);
                iv_checked = itemView.findViewById(R.id.iv_checked);
            }
        }
    }
}
