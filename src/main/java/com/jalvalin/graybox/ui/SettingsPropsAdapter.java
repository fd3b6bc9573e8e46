/*
 * RecyclerView adapter showing each SettingsProp as one "name=value" line in tv_name. The value is
 * red when the prop is marked changed and otherwise uses the fixed value color. Each bind applies
 * the font named in Config.settingsPropsFontName, or the default typeface when none is set. Row
 * clicks go to the listener with a null parent and the position captured at bind time.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.SettingsProp;

import java.util.List;

public class SettingsPropsAdapter extends RecyclerView.Adapter<SettingsPropsAdapter.MyViewHolder> {
    private Context mContext;
    private List<SettingsProp> mProps;
    private int nameColor;
    private int valueColor;

    private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;

    public SettingsPropsAdapter(Context context, List<SettingsProp> props) {
        this.mContext = context;
        this.mProps = props;
        // Colors are parsed once here and reused on every bind.
        nameColor=Color.parseColor("#92278F");
        valueColor=Color.parseColor("#3AB54A");
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.list_item_settings_prop,
                        viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int position) {
        SettingsProp prop=mProps.get(position);
        myViewHolder.tv_name.setText(makeText(prop));
        // Both branches set the font because holders are reused. Without the else branch, a
        // recycled row would keep a custom font after the setting is cleared.
        if(Config.settingsPropsFontName!=null) {
            UIUtils.setFontName(myViewHolder.tv_name, Config.settingsPropsFontName);
        }else {
            myViewHolder.tv_name.setTypeface(Typeface.DEFAULT);
        }
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onRecyclerViewItemClickListener!=null)
                    onRecyclerViewItemClickListener.onItemClick(null,v,position);
            }
        });
    }

    private CharSequence makeText(SettingsProp prop){
        SpannableStringBuilder builder=new SpannableStringBuilder();
        // A null name is left out but the "=" is still added. For example, name null and value "1"
        // gives "=1".
        if(prop.name!=null) builder.append(prop.name);
        builder.append("=");
        CharSequence span=makeSpanText(prop.value,prop.changed?Color.RED:valueColor);
        if(span!=null) builder.append(span);
        return builder;
    }

    private CharSequence makeSpanText(String text,int color){
        // Null or empty text is returned unstyled. makeText skips null and appends "", so value ""
        // gives "name=".
        if(text==null||text.length()==0) return text;
        ForegroundColorSpan span=new ForegroundColorSpan(color);
        SpannableString spanString=new SpannableString(text);
        // The span covers the whole value, from 0 to its length.
        spanString.setSpan(span,0,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty adapter.
        return mProps==null?0:mProps.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_value;
        TextView tv_name;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_value=itemView.findViewById(R.id.tv_value);
            tv_name=itemView.findViewById(R.id.tv_name);
        }
    }


    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
    }
}
