package com.jalvalin.graybox.widget;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.jalvalin.graybox.common.Constants;

/**
 * A preference with a SeekBar (0-70) in its row, showing the stored value. The listener hears when a drag on the bar
 * starts and stops, and getWindow is the window of the screen that shows the preference. It stores nothing itself:
 * the value is saved through the row's click path, behind the licence check.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public interface OnTrackingTouchListener {
        void onStartTrackingTouch(SeekBarPreference seekBarPreference);

        void onStopTrackingTouch(SeekBarPreference seekBarPreference);
    }

    private OnTrackingTouchListener onTrackingTouchListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        ViewGroup frame = view.findViewById(android.R.id.widget_frame);
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(70);
        seekBar.setProgress(getPersistedInt(Constants.DEFAULT_HOME_ALPHA));
        seekBar.setOnSeekBarChangeListener(this);
        frame.addView(seekBar, new ViewGroup.LayoutParams((int) (160 * getContext().getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        frame.setVisibility(View.VISIBLE);
        return view;
    }

    public Window getWindow() {
        return ((Activity) getContext()).getWindow();
    }

    public void setOnTrackingTouchListener(OnTrackingTouchListener listener) {
        this.onTrackingTouchListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (onTrackingTouchListener != null) {
            onTrackingTouchListener.onStartTrackingTouch(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (onTrackingTouchListener != null) {
            onTrackingTouchListener.onStopTrackingTouch(this);
        }
    }
}
