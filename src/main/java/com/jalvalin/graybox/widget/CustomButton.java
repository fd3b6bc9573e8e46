/*
 * Button given a selector background and white text at construction. Private helpers can tint the
 * background with one color for every state, or darken it with a color matrix.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.jalvalin.graybox.R;

public class CustomButton extends Button{


    public CustomButton(Context context) {
        super(context);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        setBackgroundResource(R.drawable.bg_button_general_selector);
        setTextColor(Color.WHITE);
    }

    private void setBkColor(int bkColor) {
        // ColorStateList.valueOf gives the same tint for every state, so pressed and normal look
        // alike.
        setBackgroundTintList(ColorStateList.valueOf(bkColor));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private ColorMatrix cMatrix = new ColorMatrix();
    private void changeState(boolean isOn){
        if(isOn){
            // Subtracts 30 from red, green and blue and leaves alpha, so a pixel (200, 100, 50)
            // becomes (170, 70, 20); clearColorFilter undoes it.
            cMatrix.set(new float[]{
                    1, 0, 0, 0, -30,
                    0, 1, 0, 0, -30,
                    0, 0, 1, 0, -30,
                    0, 0, 0, 1, 0});

            getBackground().setColorFilter(new ColorMatrixColorFilter(cMatrix));
        }else{
            getBackground().clearColorFilter();
        }
    }

}
