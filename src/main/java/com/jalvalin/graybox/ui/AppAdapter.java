/*
 * Feeds a RecyclerView with rows for a list of App objects. Each row shows the name and package
 * name, with search matches highlighted. Rows in the control list get checked styling, and frozen
 * apps get a state icon. Click handling is shared: the bound position and checked state are stored
 * as view tags, and the two inner listeners read them back and pass them to the external
 * listeners. The adapter does not change the checked set itself, and its setters do not notify the
 * RecyclerView, so the caller must refresh it after changing data.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.common.TextSection;
import com.jalvalin.graybox.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.MyViewHolder> {
    private Context mContext;
    private List<App> mApps;

    /**
     * Membership is tested with List.contains, so it depends on App.equals.
     */
    private List<App> mControlApps;
    private OnAppCheckListener onAppCheckListener;
    private OnItemClickListener onItemClickListener;

    private String mSearchContent;
    private int colorHighText;

    /**
     * Reports the requested new state (the opposite of the bound one). The caller must update the
     * control list and rebind the row to see the change.
     */
    private View.OnClickListener onCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.item_position);
            boolean selected = (boolean) v.getTag(R.id.control_state);
            if (onAppCheckListener != null) {
                onAppCheckListener.onAppChecked(v, position, !selected);
            }
        }
    };

    private View.OnClickListener onItemClickListenerInner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.item_position);
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position);
            }
        }
    };

    public AppAdapter(Context context, List<App> apps) {
        mContext = context;
        mApps = apps;
        // The highlight color is read once here; it is not re-read when the theme changes.
        colorHighText = ContextCompat.getColor(context, R.color.main_light);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_app_picker, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        App app = mApps.get(position);
        holder.tv_name.setText(makeText(app.name));
        holder.tv_package.setText(makeText(app.packageName));
        ImageUtils.showImage(holder.iv_icon, app.icon);
        // A null control list means no row is shown as checked.
        boolean selected = mControlApps != null && mControlApps.contains(app);
        if (selected) {
            holder.iv_checked.setImageResource(R.drawable.ic_hw_checked);
            holder.itemView.setBackgroundResource(R.color.item_selected);
            holder.vg_checked.setBackgroundResource(R.drawable.water_selector_selected);
        } else {
            holder.iv_checked.setImageResource(R.drawable.ic_hw_unchecked);
            // Resource id 0 clears the background, so recycled rows lose the selected color.
            holder.itemView.setBackgroundResource(0);
            holder.vg_checked.setBackgroundResource(R.drawable.water_selector);
        }
        if (app.isFreeze) {
            holder.iv_state.setVisibility(View.VISIBLE);
        } else {
            holder.iv_state.setVisibility(View.GONE);
        }
        // Positions are stored at bind time; they stay correct only while the data is rebound
        // after any insert, remove or move.
        holder.vg_checked.setTag(R.id.item_position, position);
        holder.vg_checked.setTag(R.id.control_state, selected);
        holder.vg_checked.setOnClickListener(onCheckClickListener);

        holder.itemView.setTag(R.id.item_position, position);
        holder.itemView.setOnClickListener(onItemClickListenerInner);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        return mApps == null ? 0 : mApps.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private TextView tv_package;
        private ImageView iv_icon;
        private ImageView iv_checked;
        private ViewGroup vg_checked;
        private ImageView iv_state;
        private ImageView iv_suspend;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_package = itemView.findViewById(R.id.tv_package);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            iv_checked = itemView.findViewById(R.id.iv_checked);
            vg_checked = itemView.findViewById(R.id.vg_checked);
            iv_state = itemView.findViewById(R.id.iv_state);
            iv_suspend = itemView.findViewById(R.id.iv_suspend);
        }
    }

    /**
     * With no search text (null or empty), the plain string is returned and no span is created.
     */
    private CharSequence makeText(String name) {
        if (mSearchContent != null && mSearchContent.length() > 0) {
            return makeSpannableText(name);
        }
        return name;
    }

    private SpannableString makeSpannableText(String appName) {
        SpannableString ss = new SpannableString(appName);
        List<TextSection> textSections = getTextSections(appName);
        for (TextSection section : textSections) {
            ForegroundColorSpan span = new ForegroundColorSpan(colorHighText);
            ss.setSpan(span, section.start, section.end, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Lowercases the name but not the query, so matching ignores case only when the query is
     * already lowercase. For example, "WeChat" with query "chat" matches at 2, giving section
     * [2,6); the search resumes at 6 and stops. Matches never overlap: "aaa" with "aa" yields only
     * [0,2).
     */
    private List<TextSection> getTextSections(String appName) {
        List<TextSection> sections = new ArrayList<>();
        int begin = 0;
        int index;
        while (true) {
            index = appName.toLowerCase().indexOf(mSearchContent, begin);
            if (index == -1) {
                break;
            }
            int endIndex = index + mSearchContent.length();
            // Clamps the end so setSpan never gets an index past the original name, even if
            // lowercasing changed the string's length.
            if (endIndex > appName.length()) {
                endIndex = appName.length();
            }
            sections.add(new TextSection(index, endIndex));
            begin = index + mSearchContent.length();
        }
        return sections;
    }

    /**
     * Only swaps the reference; the caller has to call a notify method.
     */
    public void setApps(List<App> apps) {
        mApps = apps;
    }

    public void setControlApps(List<App> controlApps) {
        mControlApps = controlApps;
    }

    public void setOnAppCheckListener(OnAppCheckListener onAppCheckListener) {
        this.onAppCheckListener = onAppCheckListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Takes effect only on rows bound after this call.
     */
    public void setSearchContent(String searchContent) {
        mSearchContent = searchContent;
    }

    public interface OnAppCheckListener {
        void onAppChecked(View v, int position, boolean isChecked);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
