/*
 * Shows a dialog of font radio buttons and reports the label of the one the user checks. Call
 * setFontName and setOnFontPickListener before show(), since show() reads the current font name
 * when it preselects a button. show() inflates the layout, checks the button whose label text
 * equals the current font name, and keeps the view and dialog in fields. onCheckedChanged uses
 * those fields to find the chosen button, closes the dialog and passes that button's label to the
 * listener.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;

public class FontPickerDialog implements RadioGroup.OnCheckedChangeListener {
    private Context mContext;
    private View view;
    private AlertDialog mDialog;

    private String fontName;
    private OnFontPickListener onFontPickListener;


    public FontPickerDialog(Context context) {
        this.mContext=context;
    }


    public void show(){
        view= LayoutInflater.from(mContext).inflate(R.layout.dialog_font_picker,null);
        // The cast needs the layout's root view to be the RadioGroup itself, or it throws
        // ClassCastException.
        RadioGroup rg_font=(RadioGroup) view;
        RadioButton rb_font_monospace=rg_font.findViewById(R.id.rb_font_monospace);
        RadioButton rb_font_normal=rg_font.findViewById(R.id.rb_font_normal);
        RadioButton rb_font_sans=rg_font.findViewById(R.id.rb_font_sans);
        RadioButton rb_font_serif=rg_font.findViewById(R.id.rb_font_serif);
        // A null name preselects the normal button. A name equal to no button's label leaves every
        // button unchecked. Matching uses the shown label text, so names must equal those strings
        // exactly.
        if(fontName==null)
            rg_font.check(R.id.rb_font_normal);
        else if(fontName.equals(rb_font_monospace.getText().toString()))
            rg_font.check(R.id.rb_font_monospace);
        else if(fontName.equals(rb_font_normal.getText().toString()))
            rg_font.check(R.id.rb_font_normal);
        else if(fontName.equals(rb_font_sans.getText().toString()))
            rg_font.check(R.id.rb_font_sans);
        else if(fontName.equals(rb_font_serif.getText().toString()))
            rg_font.check(R.id.rb_font_serif);
        // The listener is attached after the preselection so the initial check() does not fire
        // onCheckedChanged and close the dialog at once. Tapping the button that is already
        // checked changes nothing, so no callback fires and the dialog stays open.
        rg_font.setOnCheckedChangeListener(this);
        mDialog=new AlertDialog.Builder(mContext).setTitle("字体")
                .setView(view).create();
        mDialog.show();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton rb=view.findViewById(checkedId);
        // The dialog is dismissed before the listener runs, so the listener sees it closed even if
        // it throws.
        mDialog.dismiss();
        if(onFontPickListener!=null){
            onFontPickListener.onFontPick(this,rb.getText().toString());
        }
    }


    public interface OnFontPickListener{
        void onFontPick(FontPickerDialog dialog, String fontName);
    }


    public FontPickerDialog setFontName(String fontName) {
        this.fontName = fontName;
        return this;
    }

    public FontPickerDialog setOnFontPickListener(OnFontPickListener onFontPickListener) {
        this.onFontPickListener = onFontPickListener;
        return this;
    }
}
