/*
 * Shows an AlertDialog to add or edit one SettingsProp. With a prop, its name is shown as fixed
 * text and its value is prefilled; with null, a name field is shown instead. Pressing OK builds a
 * new SettingsProp from the trimmed fields and passes it to the optional listener; cancel passes
 * nothing.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.common.SettingsProp;

public class EditSettingsPropDialog {
    private Context mContext;
    private SettingsProp prop;
    private OnSettingsPropListener onSettingsPropListener;

    /**
     * A null prop puts the dialog in add mode; otherwise it edits that prop.
     */
    public EditSettingsPropDialog(Context ctx, SettingsProp prop) {
        mContext = ctx;
        this.prop = prop;
    }

    public void show() {
        View root = LayoutInflater.from(mContext).inflate(R.layout.dialog_edit_settings_prop, null);
        TextView tv_name = root.findViewById(R.id.tv_name);
        TextView et_name = root.findViewById(R.id.et_name);
        EditText et_value = root.findViewById(R.id.et_value);
        if (prop != null) {
            tv_name.setText(prop.name);
            et_value.setText(prop.value);
            et_name.setVisibility(View.GONE);
        } else {
            et_name.setVisibility(View.VISIBLE);
        }
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(prop == null ? "添加设置参数" : "编辑设置参数")
                .setView(root)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields are trimmed, and empty results are passed on as they are; a
                        // new SettingsProp is always built, and edit mode keeps the original name
                        // while the given prop is left unmodified.
                        String value = et_value.getText().toString().trim();
                        if (prop == null) {
                            String name = et_name.getText().toString().trim();
                            if (onSettingsPropListener != null) {
                                onSettingsPropListener.onSettingsPropChanged(new SettingsProp(name, value));
                            }
                        } else {
                            if (onSettingsPropListener != null) {
                                onSettingsPropListener.onSettingsPropChanged(new SettingsProp(prop.name, value));
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, null)
                .create();
        // Touching outside does not close the dialog, so it ends only through a button or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void setOnSettingsPropListener(OnSettingsPropListener onSettingsPropListener) {
        this.onSettingsPropListener = onSettingsPropListener;
    }

    public interface OnSettingsPropListener {
        void onSettingsPropChanged(SettingsProp prop);
    }
}
