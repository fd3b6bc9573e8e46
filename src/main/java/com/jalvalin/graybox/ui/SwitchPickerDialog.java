/*
 * Lets the user toggle SafeSwitch entries in a full-screen popup and reports the chosen set when
 * the popup closes. Callers supply the full list, and optionally the starting selection and a
 * listener, through the setters, then call show. The setters should come first: the adapter reads
 * both list fields on every bind, and nothing refreshes it after they change. Each tap edits the
 * selection list in place and rebinds that one row, and onDismiss hands that same list to the
 * listener.
 */
package com.jalvalin.graybox.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.safe.SafeSwitch;
import com.jalvalin.graybox.widget.GeneralRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen popup listing mSafeSwitches. Taps add to or remove from the list given to
 * setSelectedSwitches (or to the dialog's own empty list when none is given), and that same list
 * object is handed back when the popup closes.
 */
public class SwitchPickerDialog implements PopupWindow.OnDismissListener {

    private Activity mContext;
    private OnSwitchPickListener onSwitchPickListener;
    /**
     * Replaced by reference when setSelectedSwitches is called, so taps edit the caller's list
     * directly rather than a copy.
     */
    private List<SafeSwitch> mSelectedSwitches = new ArrayList<>();
    /**
     * Read by getItemCount and onBindViewHolder; while it is null the list shows no rows.
     */
    private List<SafeSwitch> mSafeSwitches;

    public SwitchPickerDialog(Activity context) {
        mContext = context;
    }

    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_switch_picker, null);
        GeneralRecyclerView mListView = view.findViewById(R.id.mListView);
        mListView.closeItemAnimator();

        ControlSwitchAdapter controlSwitchAdapter = new ControlSwitchAdapter();
        mListView.setAdapter(controlSwitchAdapter);
        // The final true makes the popup focusable, so it receives key events such as back, which
        // dismisses it and therefore triggers onDismiss.
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Giving the popup a background drawable, even a transparent one, lets it react to outside
        // touches and back presses on older platform versions, while the layout's own background
        // stays visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        popupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        // Registers this object so onDismiss runs however the popup is closed.
        popupWindow.setOnDismissListener(this);
    }

    public interface OnSwitchPickListener {
        void onSwitchPick(List<SafeSwitch> selectedSwitches);
    }


    @Override
    public void onDismiss() {
        // If setSelectedSwitches was never called, the list passed on is the dialog's own, which
        // starts empty.
        if (onSwitchPickListener != null) {
            onSwitchPickListener.onSwitchPick(mSelectedSwitches);
        }
    }

    public void setOnSwitchPickListener(OnSwitchPickListener onSwitchPickListener) {
        this.onSwitchPickListener = onSwitchPickListener;
    }

    public void setSafeSwitches(List<SafeSwitch> safeSwitches) {
        mSafeSwitches = safeSwitches;
    }

    public void setSelectedSwitches(List<SafeSwitch> selectedSwitches) {
        mSelectedSwitches = selectedSwitches;
    }

    class ControlSwitchAdapter extends RecyclerView.Adapter<ControlSwitchAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_switch_picker
                    , parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // position indexes mSafeSwitches directly, because getItemCount reports that list's
            // size.
            final SafeSwitch safeSwitch = mSafeSwitches.get(position);
            holder.tv_name.setText(safeSwitch.name);

            // Membership is tested with List.contains, so it depends on SafeSwitch.equals. A null
            // selection list shows every row unchecked.
            if (mSelectedSwitches != null && mSelectedSwitches.contains(safeSwitch)) {
                holder.iv_checked.setImageResource(R.drawable.ic_hw_checked);
                holder.itemView.setBackgroundResource(R.color.item_selected);
                holder.vg_checked.setBackgroundResource(R.drawable.water_selector_selected);
            } else {
                holder.iv_checked.setImageResource(R.drawable.ic_hw_unchecked);
                holder.itemView.setBackgroundResource(0);
                holder.vg_checked.setBackgroundResource(R.drawable.water_selector);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles membership in place. A switch that is present is removed (only the
                    // first equal entry), and an absent one is appended, so the list's order
                    // follows tap order.
                    if (mSelectedSwitches.contains(safeSwitch)) {
                        mSelectedSwitches.remove(safeSwitch);
                    } else {
                        mSelectedSwitches.add(safeSwitch);
                    }
                    // Rebinds only the tapped row so its icon and backgrounds match the new
                    // membership; position is the value captured when this row was bound.
                    notifyItemRangeChanged(position, 1);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Zero rows until setSafeSwitches has supplied a list.
            return mSafeSwitches == null ? 0 : mSafeSwitches.size();
        }


        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_name;
            private ImageView iv_checked;
            private View vg_checked;


            public MyViewHolder(View itemView) {
                super(itemView);
                tv_name = itemView.findViewById(R.id.tv_name);
                iv_checked = itemView.findViewById(R.id.iv_checked);
                vg_checked = itemView.findViewById(R.id.vg_checked);
            }
        }

    }

}
