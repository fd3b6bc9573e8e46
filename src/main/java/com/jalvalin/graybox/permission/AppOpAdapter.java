/*
 * Renders a list of AppOp entries as list rows and reuses row views through a ViewHolder kept in
 * each view's tag. The global Config.appOpsDetailMode flag is read at bind time and decides how
 * each row is laid out, and the state label and its color come from AppOp.getModeDesc and isAllow.
 * Each row's drop button reports its position to a single OnDropClickListener. setAppOps swaps the
 * backing list without calling notifyDataSetChanged, so the caller has to notify before the rows
 * refresh.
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
import com.jalvalin.graybox.toolkit.TextTk;

import java.util.List;

public class AppOpAdapter extends BaseAdapter {

    private Context mContext;
    private List<AppOp> mList;
    private OnDropClickListener onDropClickListener;

    public AppOpAdapter(Context context, List<AppOp> list) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_app_ops, null);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_opstr = convertView.findViewById(R.id.tv_opstr);
            holder.tv_desc = convertView.findViewById(R.id.tv_desc);
            holder.tv_state = convertView.findViewById(R.id.tv_state);
            holder.ib_drop = convertView.findViewById(R.id.ib_drop);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppOp item = mList.get(position);
        // Appends the op number only when opName is set, e.g. opstr android:foo with op 3 shows
        // android:foo (3); otherwise the op string is shown alone.
        String opstr = item.opName == null ? item.opstr : item.opstr + " (" + item.op + ")";
        holder.tv_opstr.setText(opstr);
        holder.tv_desc.setText(item.desc);

        // Each branch sets every view's visibility and text size because a recycled row still
        // carries the settings of the row it last showed. Detail mode shows opstrName, the op
        // string, and the description if there is one. Compact mode shows only the description, or
        // opstrName when there is no description.
        if(Config.appOpsDetailMode) {
            holder.tv_name.setText(item.opstrName);
            holder.tv_name.setTextSize(14);
            if(TextTk.has(item.desc)) {
                holder.tv_desc.setVisibility(View.VISIBLE);
            } else {
                holder.tv_desc.setVisibility(View.GONE);
            }
            holder.tv_opstr.setVisibility(View.VISIBLE);
        } else {
            holder.tv_name.setTextSize(15);
            if(TextTk.has(item.desc)) {
                holder.tv_name.setText(item.desc);
            } else {
                holder.tv_name.setText(item.opstrName);
            }
            holder.tv_desc.setVisibility(View.GONE);
            holder.tv_opstr.setVisibility(View.GONE);
        }

        // Runtime ops get the darker main color on the name so they stand apart from the other
        // ops.
        if (item.isRuntime) {
            holder.tv_name.setTextColor(ContextCompat.getColor(mContext, R.color.main_dark));
        } else {
            holder.tv_name.setTextColor(ContextCompat.getColor(mContext, R.color.text_normal));
        }

        holder.tv_state.setText(item.getModeDesc());
        if (item.isAllow()) {
            holder.tv_state.setTextColor(ContextCompat.getColor(mContext, R.color.main_normal));
        } else {
            holder.tv_state.setTextColor(ContextCompat.getColor(mContext, R.color.text_normal));
        }

        // A new listener is attached on every bind so a recycled row reports its current position;
        // the field is read at click time, so a listener set later still receives clicks.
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

    public void setAppOps(List<AppOp> list) {
        mList = list;
    }

    public void setOnDropClickListener(OnDropClickListener listener) {
        onDropClickListener = listener;
    }

    /**
     * Caches a row's child views in its tag, so findViewById runs only when a row is first
     * inflated.
     */
    class ViewHolder {
        TextView tv_name;
        TextView tv_opstr;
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
