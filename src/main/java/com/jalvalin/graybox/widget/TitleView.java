/*
 * Builds a horizontal title bar with a back button on the left and a bold single-line title that
 * takes the remaining width. The XML constructors read styled attributes for the text, text size,
 * back-button visibility, a bottom divider and a light or dark icon. The context-only constructor
 * passes null, so the defaults apply. After construction, callers change the title through setText
 * and attach a back handler through setOnBackButtonClickListener.
 */
package com.jalvalin.graybox.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.ui.UIUtils;

public class TitleView extends LinearLayout {
    private
    @ColorInt
    int mTextColor = Color.WHITE;
    private BackButton mBackButton;
    private TextView mTextView;
    private OnClickListener onButtonClickListener;
    private View mRightView;

    public TitleView(Context context) {
        super(context);
        init(null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The button is added before the title, so it sits at the left of the horizontal layout.
        addView(mBackButton = new BackButton(getContext()));

        mTextView = new TextView(getContext());
        mTextView.setEllipsize(TextUtils.TruncateAt.START);
        mTextView.setSingleLine();
        mTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_normal));
        mTextView.setTypeface(Typeface.DEFAULT_BOLD);
        // A width of 0 with weight 1 lets the title fill whatever width the button leaves. Long
        // text is then cut at its start instead of pushing the button aside.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        addView(mTextView, lp);

        // The 16dp default is converted to pixels, and the attribute is also read as a pixel size,
        // so setTextSize below uses COMPLEX_UNIT_PX.
        int textSize = UIUtils.dip2px(16);
        boolean showBackButton = true;
        boolean showDivider = false;
        boolean lightStyle = false;
        // With null attrs, the back button is shown, no divider is drawn, the dark icon is used
        // and the text is black.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TitleView);
            mTextView.setText(ta.getString(R.styleable.TitleView_text));
            showBackButton = ta.getBoolean(R.styleable.TitleView_can_back, true);
            showDivider = ta.getBoolean(R.styleable.TitleView_show_divider, false);
            lightStyle = ta.getBoolean(R.styleable.TitleView_dark_mode, false);
            mTextColor = ta.getColor(R.styleable.TitleView_text_color, mTextColor);
            textSize = ta.getDimensionPixelSize(R.styleable.TitleView_text_size, textSize);
            ta.getBoolean(R.styleable.TitleView_text_center, false);
            ta.recycle();
        }
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTextView.setTextColor(mTextColor);
        // This runs after the text_color step, so the title ends white when dark_mode is true and
        // black otherwise.
        if (lightStyle) {
            mBackButton.setImageResource(R.drawable.ic_back_light);
            mTextView.setTextColor(Color.WHITE);
        } else {
            mBackButton.setImageResource(R.drawable.ic_back_dark);
            mTextView.setTextColor(Color.BLACK);
        }

        if (showBackButton) {
            mBackButton.setVisibility(VISIBLE);
        } else {
            mBackButton.setVisibility(GONE);
            // A GONE button takes no space, so the title gets 16dp of padding through UIUtils
            // instead.
            UIUtils.setPaddingDip(mTextView, 16f, null, null, null);
        }

        if (showDivider) {
            // A foreground line along the bottom edge, so the divider takes no width from the title.
            GradientDrawable divider = new GradientDrawable();
            divider.setColor(ContextCompat.getColor(getContext(), R.color.list_divider));
            // The width is 0 because FILL_HORIZONTAL stretches the line across the view, and 0.5dp
            // is converted to pixels for the height.
            divider.setSize(0, UIUtils.dip2px(0.5f));
            setForeground(divider);
            setForegroundGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        }
    }

    /**
     * 设置标题文本
     */
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setText(int resid) {
        mTextView.setText(resid);
    }

    /**
     * 设置返回按钮事件监听
     */
    public void setOnBackButtonClickListener(OnClickListener l) {
        BackButton view = getBackButton();
        if (view != null) {
            // A View keeps a single click listener, so each call replaces the previous handler.
            view.setOnClickListener(l);
        }
    }

    public BackButton getBackButton() {
        return mBackButton;
    }

    /**
     * This returns the live inner TextView, so changes made through it apply directly to the shown
     * title.
     */
    public TextView getRawTextView() {
        return mTextView;
    }

    /**
     * 设置默认按钮点击事件
     */
    public void setOnMenuClickListener(OnClickListener listener) {
        this.onButtonClickListener = listener;
    }
}
