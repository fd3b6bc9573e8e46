/*
 * Shows a full-screen PopupWindow with tabs and a view pager that holds one AppFragment per
 * category, user and system. The app list given through setAppList is split by isSystemApp into
 * two buckets keyed 0 and 1. Each bucket index creates a tab and a fragment created with that
 * index. The fragments and titles are then handed to a MainFragmentPagerAdapter, and the tabs are
 * tied to the pager.
 */
package com.jalvalin.graybox.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.ui.fragment.AppFragment;
import com.jalvalin.graybox.ui.fragment.BaseFragment;
import com.jalvalin.graybox.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPickerDialog {
    /**
     * Index 0 is the user category and index 1 the system category, matching the bucket keys and
     * the index passed to each fragment.
     */
    private static List<String> mTitles = CollectionTk.newArrayList(new String[]{"用户", "系统"});
    private TabLayout mTabLayout;
    private CustomViewPager mViewPager;
    private List<App> mAppList;
    private List<AppFragment> mFragments = new ArrayList<>();
    private MainFragmentPagerAdapter mPageAdapter;
    private AppCompatActivity mContext;
    
    public AppPickerDialog(AppCompatActivity ctx) {
        mContext = ctx;
    }
    
    @SuppressLint("InflateParams")
    public void show() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_picker, null);
        // The window fills the screen and is focusable; the transparent background drawable lets
        // the layout draw its own backdrop, and it is placed at 0,0 over the activity's decor
        // view.
        PopupWindow popupWindow = new PopupWindow(v,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        mTabLayout = v.findViewById(R.id.mTabLayout);
        mViewPager = v.findViewById(R.id.mViewPager);
        
        // A null list leaves both buckets empty, and the tabs and fragments are still created.
        Map<Integer, List<App>> map = new HashMap<>();
        map.put(0, new ArrayList<App>()); //用户
        map.put(1, new ArrayList<App>()); //系统
        if (mAppList != null) {
            for (App app : mAppList) {
                if (app.isSystemApp) {
                    map.get(1).add(app);
                } else {
                    map.get(0).add(app);
                }
            }
        }
        
        // Runs map.size() times, which is 2 here, creating one tab and one AppFragment per bucket
        // index.
        for (int i = 0; i < map.size(); ++i) {
            mTabLayout.addTab(mTabLayout.newTab().setText(mTitles.get(i)));
            AppFragment fragment = BaseFragment.newInstance(AppFragment.class, i);
            mFragments.add(fragment);
        }
        // The offscreen limit equals the fragment count, so both pages stay alive when switching
        // tabs.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        mPageAdapter = new MainFragmentPagerAdapter<>(mContext.getSupportFragmentManager(), mFragments, mTitles);
        mViewPager.setAdapter(mPageAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }
    
    public void setAppList(List<App> appList) {
        this.mAppList = appList;
    }
}
