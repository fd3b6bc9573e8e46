/*
 * Shows a seek bar dialog for transparency. The label shows the progress plus 30 as a percentage,
 * so progress 0 shows "30%" and progress 40 shows "70%". Every seek bar event also goes to an
 * optional outside listener. While the thumb is dragged, UIUtils.disableDimAmount is called with
 * true, and with false when the thumb is released. setAlpha and setOnDismissListener must be
 * called before show(), which reads both.
 */
package com.jalvalin.graybox.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;

public class SetAlphaDialog implements SeekBar.OnSeekBarChangeListener {
    private Activity mContext;
    private AlertDialog mDialog;
    private TextView tv_alpha;
    private int alpha;

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
    private DialogInterface.OnDismissListener onDismissListener;


    public SetAlphaDialog(Activity activity) {
        this.mContext=activity;
    }

    public void show(){
        View view= LayoutInflater.from(mContext).inflate(R.layout.dialog_set_alpha,null);
        tv_alpha=view.findViewById(R.id.tv_alpha);
        SeekBar sb_alpha=view.findViewById(R.id.sb_alpha);
        // The label and the seek bar start from the same stored value, and both keep the same 30
        // offset used in onProgressChanged.
        tv_alpha.setText((alpha+30)+"%");
        sb_alpha.setProgress(alpha);
        // The listener is attached after setProgress so the initial value does not reach the
        // outside listener as a change.
        sb_alpha.setOnSeekBarChangeListener(this);
        mDialog=new AlertDialog.Builder(mContext).setTitle("透明度")
                .setView(view).setOnDismissListener(onDismissListener).create();
        mDialog.show();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        tv_alpha.setText((progress+30)+"%");
        if(onSeekBarChangeListener!=null){
            onSeekBarChangeListener.onProgressChanged(seekBar,progress,fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // mDialog is always set here, because these events come only from the seek bar that show()
        // creates.
        UIUtils.disableDimAmount(mDialog.getWindow(),true);
        if(onSeekBarChangeListener!=null){
            onSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        UIUtils.disableDimAmount(mDialog.getWindow(),false);
        if(onSeekBarChangeListener!=null){
            onSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }


    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }


    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.onSeekBarChangeListener = onSeekBarChangeListener;
    }
}
