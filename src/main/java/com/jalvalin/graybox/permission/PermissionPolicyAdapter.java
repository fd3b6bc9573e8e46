/*
 * Renders PermissionPolicy entries as list rows and reuses row views through a ViewHolder kept in
 * each view's tag. Config.permPolicyDetailMode is read at bind time and decides whether the
 * description is shown. The state label and its color come from getStateDesc and isAllow. Each
 * row's drop button reports its position to a single OnDropClickListener. setPolicy replaces the
 * backing list without notifying observers, so the caller has to call notifyDataSetChanged for the
 * rows to refresh.
 */
package com.jalvalin.graybox.permission;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.Config;

import java.util.List;

public class PermissionPolicyAdapter extends BaseAdapter {

    private Context mContext;
    private List<PermissionPolicy> mList;
    private OnDropClickListener onDropClickListener;

    public PermissionPolicyAdapter(Context context, List<PermissionPolicy> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_permission_policy, null);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_desc = convertView.findViewById(R.id.tv_desc);
            holder.tv_state = convertView.findViewById(R.id.tv_state);
            holder.ib_drop = convertView.findViewById(R.id.ib_drop);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PermissionPolicy item = mList.get(position);

        // The description's visibility is set in both branches because a recycled row keeps the
        // visibility of the row it last showed; its text is only updated in detail mode, where it
        // is visible.
        if(Config.permPolicyDetailMode) {
            holder.tv_name.setText(item.name);
            holder.tv_desc.setText(item.desc);
            holder.tv_desc.setVisibility(View.VISIBLE);
        } else {
            holder.tv_name.setText(item.name);
            holder.tv_desc.setVisibility(View.GONE);
        }

        // Allowed and policy-allowed states use the main color; deny, policy-deny and unknown
        // states use the normal text color.
        holder.tv_state.setText(item.getStateDesc());
        if (item.isAllow()) {
            holder.tv_state.setTextColor(ContextCompat.getColor(mContext, R.color.main_normal));
        } else {
            holder.tv_state.setTextColor(ContextCompat.getColor(mContext, R.color.text_normal));
        }

        // Rebound on every getView so a reused row reports its current position; the listener
        // field is read when the button is clicked.
        holder.ib_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDropClickListener != null) {
                    onDropClickListener.onDropClick(v, position);
                }
            }
        });
        return convertView;
    }

    public void setPolicy(List<PermissionPolicy> list) {
        this.mList = list;
    }

    public void setOnDropClickListener(OnDropClickListener listener) {
        onDropClickListener = listener;
    }

    /**
     * Holds a row's child views in its tag, so the lookups run once per inflated row.
     */
    class ViewHolder {
        TextView tv_name;
        TextView tv_desc;
        TextView tv_state;
        ImageButton ib_drop;
    }

    /**
     * index is the adapter position of the row whose drop button was clicked.
     */
    public interface OnDropClickListener {
        void onDropClick(View v, int index);
    }
}
