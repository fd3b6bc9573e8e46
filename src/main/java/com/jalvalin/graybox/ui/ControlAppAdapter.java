/*
 * RecyclerView adapter that draws each App as a row with its name, icon and a state marker that is
 * visible only for frozen apps. Click and long-click listener objects are shared by all rows:
 * binding stores the row position as a view tag, and the shared listeners read the tag back to
 * find the App and pass it to the optional caller listeners.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.utils.ImageUtils;

import java.util.List;

public class ControlAppAdapter extends RecyclerView.Adapter<ControlAppAdapter.MyViewHolder> {
    private Context mContext;
    private List<App> mApps;
    private OnAppClickListener onAppClickListener;
    private OnAppLongClickListener onAppLongClickListener;

    public ControlAppAdapter(Context context, List<App> apps) {
        this.mContext = context;
        this.mApps = apps;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the row the parent's layout
        // params without adding it to the parent; the RecyclerView adds it itself.
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_control_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        App app = mApps.get(position);
        holder.tv_name.setText(app.name);
        ImageUtils.showImage(holder.iv_icon, app.icon);
        if (app.isFreeze) {
            holder.iv_state.setVisibility(View.VISIBLE);
        } else {
            holder.iv_state.setVisibility(View.GONE);
        }
        // The position is stored at bind time, because the shared listeners below have no other
        // way to know which row was touched.
        holder.itemView.setTag(R.id.item_position, position);
        holder.itemView.setOnClickListener(onItemClickListenerInner);
        holder.itemView.setOnLongClickListener(onItemLongClickListenerInner);
    }

    @Override
    public int getItemCount() {
        return mApps == null ? 0 : mApps.size();
    }

    /**
     * Returns the same list instance the adapter holds, not a copy.
     */
    public List<App> getApps() {
        return mApps;
    }

    /**
     * A single instance serves every row; when no caller listener is set, a click is ignored.
     */
    private View.OnClickListener onItemClickListenerInner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.item_position);
            if (onAppClickListener != null) {
                onAppClickListener.onAppClick(v, position, mApps.get(position));
            }
        }
    };

    private View.OnLongClickListener onItemLongClickListenerInner = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = (int) v.getTag(R.id.item_position);
            if (onAppLongClickListener != null) {
                onAppLongClickListener.onAppLongClick(v, position, mApps.get(position));
            }
            // Returns true even with no caller listener, which consumes the long press so that no
            // click follows it.
            return true;
        }
    };

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private ImageView iv_icon, iv_state;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            iv_state = itemView.findViewById(R.id.iv_state);
        }
    }

    public void setOnAppClickListener(OnAppClickListener onAppClickListener) {
        this.onAppClickListener = onAppClickListener;
    }

    public void setOnAppLongClickListener(OnAppLongClickListener onAppLongClickListener) {
        this.onAppLongClickListener = onAppLongClickListener;
    }
}
