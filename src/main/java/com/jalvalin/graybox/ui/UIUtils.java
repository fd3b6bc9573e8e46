/*
 * Static helpers for view code: dp/pixel conversion, padding and size setters where a null
 * argument keeps the current value, popup menus that reach into AppCompat internals by reflection,
 * the soft keyboard, typefaces from system families or bundled assets, and window flags for the
 * status bar, navigation bar and dimming. No state is kept except the public font list and a tag
 * that disableDimAmount stores on a window's decor view. The reflection-based helpers catch their
 * failures and either fall back to default behavior or only log.
 */
package com.jalvalin.graybox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UIUtils {

    /**
     * Rounds by adding 0.5 before the int cast: at density 2.75, 10dp gives 27.5 + 0.5 = 28px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Uses the system-wide density from Resources.getSystem(), so it needs no Context but does not
     * see density overrides in an app or activity configuration.
     */
    public static int dip2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 28px at density 2.75 is 10.18 + 0.5, which casts
     * to 10dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static void setPadding(View view, int padding){
        view.setPadding(padding, padding, padding, padding);
    }

    /**
     * A null side keeps that side's current padding; the values are pixels.
     */
    public static void setPadding(View view, Integer leftPadding, Integer topPadding, Integer rightPadding, Integer bottomPadding){
        view.setPadding(leftPadding == null ? view.getPaddingLeft(): leftPadding,
                topPadding == null ? view.getPaddingTop(): topPadding,
                rightPadding == null ? view.getPaddingRight(): rightPadding,
                bottomPadding == null ? view.getPaddingBottom(): bottomPadding);
    }

    public static void setPaddingDip(View view, float paddingDip){
        setPadding(view, dip2px(paddingDip));
    }

    /**
     * Same null-keeps-current rule as the Integer overload, but each non-null value is in dp and
     * is converted with the system density.
     */
    public static void setPaddingDip(View view, Float leftPadding, Float topPadding, Float rightPadding, Float bottomPadding){
        view.setPadding(leftPadding == null ? view.getPaddingLeft(): dip2px(leftPadding),
                topPadding == null ? view.getPaddingTop(): dip2px(topPadding),
                rightPadding == null ? view.getPaddingRight(): dip2px(rightPadding),
                bottomPadding == null ? view.getPaddingBottom(): dip2px(bottomPadding));
    }

    /**
     * Does nothing when the view has no LayoutParams yet, for example before it is added to a
     * parent. Values are pixels, so the MATCH_PARENT and WRAP_CONTENT constants pass through
     * unchanged; setting the params again is what requests a new layout.
     */
    public static void setViewSize(View view, Integer width, Integer height){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params != null){
            if(width != null) params.width = width;
            if(height != null) params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * dp variant of setViewSize: each non-null value is converted through dip2px before it is
     * stored.
     */
    public static void setViewSizeDip(View view, Float width, Float height){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params != null){
            if(width != null) params.width = dip2px(width);
            if(height != null) params.height = dip2px(height);
            view.setLayoutParams(params);
        }
    }

    public static void setViewHeight(View view, int height){
        setViewSize(view, null, height);
    }
    /**
     * The float is truncated to whole pixels, not treated as dp: 12.9 becomes 12.
     */
    public static void setViewHeight(View view, float height){
        setViewSize(view, null, (int)height);
    }
    public static void setViewHeightDip(View view, float height){
        setViewSizeDip(view, null, height);
    }

    public static void setViewWidth(View view, int width){
        setViewSize(view, width, null);
    }
    public static void setViewWidth(View view, float width){
        setViewSize(view, (int)width, null);
    }
    public static void setViewWidthDip(View view, float width){
        setViewSizeDip(view, width, null);
    }

    public static PopupMenu showPopupMenu(Context context, int menuResId, View anchor, Integer x, Integer y, Integer menuWidth, PopupMenu.OnMenuItemClickListener onMenuItemClickListener){
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(menuResId);
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
        showPopupMenu(popupMenu, anchor, x, y, menuWidth);
        return popupMenu;
    }

    /**
     * Builds the menu without showing it, for callers that adjust it first, for example with
     * setShowIcon.
     */
    public static PopupMenu makePopupMenu(Context context, int menuResId, View anchor, PopupMenu.OnMenuItemClickListener onMenuItemClickListener){
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(menuResId);
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
        return popupMenu;
    }

    public static PopupMenu showPopupMenu(Context context, int menuResId, View anchor, PopupMenu.OnMenuItemClickListener onMenuItemClickListener){
        return showPopupMenu(context, menuResId, anchor, null, null, null, onMenuItemClickListener);
    }

    public static void showPopupMenu(PopupMenu popupMenu, View anchor){
        showPopupMenu(popupMenu, anchor, null, null, null);
    }

    /**
     * Reads PopupMenu's private mPopup helper by reflection so the menu can be shown at an offset
     * and with a fixed width. Any failure, such as a renamed field or an unexpected popup class,
     * lands in the catch, which falls back to a plain show that ignores x, y and menuWidth.
     */
    public static void showPopupMenu(PopupMenu popupMenu, final View anchor, Integer x, Integer y, Integer menuWidth){
        try{
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper)field.get(popupMenu);
            // Width is forced only for a positive value. Setting both mHasContentWidth and
            // mContentWidth on the StandardMenuPopup replaces its measured content width; if
            // helper.getPopup() is some other popup type, setBoolean throws and the catch takes
            // over.
            if(menuWidth != null && menuWidth > 0) {
                Class<?> popup = Class.forName("androidx.appcompat.view.menu.StandardMenuPopup");
                Field mHasContentWidth = popup.getDeclaredField("mHasContentWidth");
                mHasContentWidth.setAccessible(true);
                mHasContentWidth.setBoolean(helper.getPopup(), true);
                Field mContentWidth = popup.getDeclaredField("mContentWidth");
                mContentWidth.setAccessible(true);
                mContentWidth.setInt(helper.getPopup(), menuWidth);
            }
            // Offsets are used only when both x and y are given; if only one is given the default
            // position is used. y is shifted up by the anchor's height: with a 48px anchor, y =
            // 100 becomes an offset of 52.
            if(x != null && y != null)
                helper.show(x, y - anchor.getHeight());
            else
                helper.show();
        }catch (Exception e){
            Dbg.print("showTaskMenu", e.toString());
            popupMenu.show();
        }
    }


    /**
     * Flags 0 means neither SHOW_IMPLICIT nor SHOW_FORCED is requested.
     */
    public static void showInputKeyboard(Context context, EditText editText){
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * Uses the decor view's window token, so it works without knowing which view has focus; any
     * Throwable is swallowed.
     */
    public static void closeKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
                        .getWindowToken(), 0);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Hides the keyboard for the window the given view belongs to, ignoring errors the same way as
     * the Activity overload.
     */
    public static void closeKeyboard(View view) {

        try {
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Names that makeTypeface passes straight to Typeface.create as family names; any other name
     * is loaded as a bundled asset. The list is public and mutable, so adding a name here changes
     * which path makeTypeface takes.
     */
    public static final List<String> systemFonts = new ArrayList<>();
    static {
        systemFonts.add("monospace");
        systemFonts.add("normal");
        systemFonts.add("sans");
        systemFonts.add("serif");
    }

    /**
     * For a name not in systemFonts it loads assets/fonts/<name>.ttf; for example, a name of Title
     * reads fonts/Title.ttf, and the bold flag is not applied on that path. If loading throws, as
     * with a missing asset, typeface stays null and the return falls back to Typeface.create with
     * the name as a family, which does apply bold.
     */
    public static Typeface makeTypeface(Context context, String fontName, boolean bold){
        Typeface typeface = null;
        try {
            if(systemFonts.contains(fontName)){
                typeface = Typeface.create(fontName, bold ? Typeface.BOLD : Typeface.NORMAL);
            }else {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontName + ".ttf");
            }
        } catch (Exception e) {
            Dbg.print("makeTypeface", e.toString());
        }
        return typeface == null ? Typeface.create(fontName, bold ? Typeface.BOLD : Typeface.NORMAL) : typeface;
    }

    public static Typeface makeTypeface(Context context, String fontName){
        return makeTypeface(context, fontName, false);
    }

    /**
     * left is in dp and converted with the system density; the other three sides keep their
     * current padding.
     */
    public static void setPaddingLeft(View view, float left){
        view.setPadding(dip2px(left), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setFontName(TextView textView, String fontName, boolean bold){
        Dbg.print("setFontName", fontName, bold);
        try {
            textView.setTypeface(makeTypeface(textView.getContext(), fontName, bold));
        } catch (Exception e) {
            Dbg.print("setFontName:", e.toString());
        }
    }

    /**
     * Builds a single Typeface and shares it across all the given views; an exception ends the
     * loop, leaving any later views unchanged.
     */
    public static void setFontName(Context context, String fontName, boolean bold, TextView... textViews){
        try {
            Typeface tf = makeTypeface(context, fontName, bold);
            for (TextView textView : textViews) {
                textView.setTypeface(tf);
            }
        } catch (Exception e) {
            Dbg.print("setFontName:", e.toString());
        }
    }

    public static void setFontName(TextView textView, String fontName){
        setFontName(textView, fontName, false);
    }

    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when no such resource
     * exists, and the method then returns 0.
     */
    public static int getStatusBarHeight(Context context){
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    //布局延伸到状态栏下，并将状态栏着色为透明色
    public static void setImmersiveStatusBar(Activity activity, boolean darkFont) {
        int windowFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if(darkFont) windowFlag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // setSystemUiVisibility replaces the whole flag set, so flags set earlier, such as hidden
        // navigation, are cleared.
        decorView.setSystemUiVisibility(windowFlag);
        // The status bar color only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared, which is why both calls come before setStatusBarColor.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Detaches the listener so the programmatic setChecked does not fire it, then attaches the
     * given listener, which replaces whatever listener was there before.
     */
    public static void setChecked(CompoundButton btn, boolean check, CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
        btn.setOnCheckedChangeListener(null);
        btn.setChecked(check);
        btn.setOnCheckedChangeListener(onCheckedChangeListener);
    }


    /**
     * Calls the framework's hidden MenuBuilder.setOptionalIconsVisible by reflection so overflow
     * menus show icons. If menu is not that class, or the method is missing or blocked, the
     * Throwable is printed and the menu is left unchanged.
     */
    public static void setMenuIconEnabled(Menu menu, boolean enable){
        try {
            Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, enable);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Reads the same private mPopup field as showPopupMenu and forces icons on; a null helper is
     * skipped and any failure is only printed.
     */
    public static void setShowIcon(PopupMenu popupMenu){
        try{
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper)field.get(popupMenu);
            if(helper != null)helper.setForceShowIcon(true);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }


    /**
     * The decor view tag under R.id.dim_amount both saves the original dim amount and marks
     * dimming as disabled. Example: with dimAmount 0.6, disable stores 0.6 and sets 0; a second
     * disable sees the tag and leaves 0.6 saved; enable restores 0.6 and clears the tag. A call in
     * the wrong state changes nothing, though setAttributes still runs.
     */
    public static void disableDimAmount(Window window, boolean disable) {
        if (window == null) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        Float prevDimAmount = (Float) window.getDecorView().getTag(R.id.dim_amount);
        if (disable) {
            if (prevDimAmount == null) {
                window.getDecorView().setTag(R.id.dim_amount, lp.dimAmount);
                lp.dimAmount = 0f;
            }
        } else {
            if (prevDimAmount != null) {
                lp.dimAmount = prevDimAmount;
                window.getDecorView().setTag(R.id.dim_amount, null);
            }
        }
        window.setAttributes(lp);
    }

    /**
     * Clears the hide-navigation and immersive-sticky flags first so the colored bar is visible.
     * As with the status bar, the color needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
     * translucent-navigation flag cleared.
     */
    public static void setNavigationBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        hiddenNavigationBar(activity, false);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(color);
    }

    /**
     * Lays content under both bars and makes both bars transparent; the two booleans choose dark
     * icons on each bar. Like setImmersiveStatusBar, it overwrites all system UI visibility flags
     * rather than adding to them.
     */
    public static void setLayoutFullScreen(Activity activity, boolean darkStatusBarText, boolean darkNavigationBarText) {
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (darkStatusBarText) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (darkNavigationBarText) {
            flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(flag);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * hidden true sets both flags together, and false clears both.
     */
    private static void hiddenNavigationBar(Activity activity, boolean hidden) {
        setSystemUiFlags(activity, hidden, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Read-modify-write on the decor view's flags, so only the given bits change and the rest
     * survive. For example, with LAYOUT_STABLE and LAYOUT_FULLSCREEN set, clearing HIDE_NAVIGATION
     * leaves those two in place.
     */
    public static void setSystemUiFlags(Activity activity, boolean enable, int systemUiFlags) {
        Window window = activity.getWindow();
        int flags = window.getDecorView().getSystemUiVisibility();
        if (enable) {
            flags |= systemUiFlags;
        } else {
            flags &= ~systemUiFlags;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }


}
