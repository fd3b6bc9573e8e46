/*
 * RecyclerView adapter for a list of SafeSwitch entries. Each row shows a name, an optional
 * summary, and a switch and icon that both reflect the entry's disabled flag. Tapping a row does
 * not change the data or the switch. It reports the row's position and the opposite of the
 * switch's current state to the listener. The row only changes once the caller updates the shared
 * list and the adapter rebinds.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.safe.SafeSwitch;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.widget.CustomLinearLayout;

import java.util.List;

public class SafeSwitchAdapter extends RecyclerView.Adapter<SafeSwitchAdapter.MyViewHolder> {
    private Context mContext;
    private List<SafeSwitch> mSwitches;

    private OnSafeSwitchListener onSafeSwitchListener;

    public SafeSwitchAdapter(Context context, List<SafeSwitch> switches) {
        this.mContext = context;
        this.mSwitches = switches;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.list_item_safe_switch,
                        viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int position) {
        SafeSwitch safeSwitch = mSwitches.get(position);
        // The icon is shown only while the entry is disabled. A checked switch also means
        // disabled, not enabled.
        if (safeSwitch.disabled)
            myViewHolder.iv_state.setVisibility(View.VISIBLE);
        else
            myViewHolder.iv_state.setVisibility(View.GONE);
        // setChecked runs only when the state differs, so a rebind with unchanged data does not
        // toggle the switch again.
        if (myViewHolder.sw_state.isChecked() != safeSwitch.disabled)
            myViewHolder.sw_state.setChecked(safeSwitch.disabled);
        myViewHolder.tv_name.setText(safeSwitch.name);
        // When TextTk.has reports no summary, the summary view is hidden so the row does not keep
        // text from a recycled binding.
        if (TextTk.has(safeSwitch.summary)) {
            myViewHolder.tv_summary.setVisibility(View.VISIBLE);
            myViewHolder.tv_summary.setText(safeSwitch.summary);
        } else
            myViewHolder.tv_summary.setVisibility(View.GONE);
        ((CustomLinearLayout) myViewHolder.itemView).setHookChild(true);
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state comes from the switch on screen at click time, not from the list.
                // The position is the one captured at bind time.
                boolean newState = !myViewHolder.sw_state.isChecked();
                if (onSafeSwitchListener != null)
                    onSafeSwitchListener.onSafeSwitchUpdate(position, newState);
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list gives an empty adapter instead of a NullPointerException.
        return mSwitches == null ? 0 : mSwitches.size();
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_state;
        private Switch sw_state;
        private TextView tv_name;
        private TextView tv_summary;

        public MyViewHolder(View itemView) {
            super(itemView);
            sw_state = itemView.findViewById(R.id.sw_state);
            iv_state = itemView.findViewById(R.id.iv_state);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_summary = itemView.findViewById(R.id.tv_summary);
        }
    }


    public void setOnSafeSwitchListener(OnSafeSwitchListener onSafeSwitchListener) {
        this.onSafeSwitchListener = onSafeSwitchListener;
    }


    public interface OnSafeSwitchListener {
        void onSafeSwitchUpdate(int index, boolean disabled);
    }
}
