/*
 * Shows one page of apps in a grid and lets the user put apps under control or take them out. Data
 * comes from the host MainActivity: refresh reads this page's list from getAppTable into mSrcList,
 * filters it by the Config display flags and the search text into mAppList, and hands mAppList to
 * the adapter. Checking an app adds and freezes it through SafeManager, and unchecking removes it
 * and unfreezes it; both changes are mirrored in the host's control list. addApp, removeApp and
 * updateApp patch both lists in place, so the grid updates without a full refresh.
 */
package com.jalvalin.graybox.ui.fragment;

import android.view.View;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.common.ShortcutHelper;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.ui.AppAdapter;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.ui.activity.MainActivity;
import com.jalvalin.graybox.widget.GeneralRecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 应用控制列表
 */
public class AppFragment extends BaseFragment implements AppAdapter.OnAppCheckListener, AppAdapter.OnItemClickListener{
    /**
     * Page index from the arguments, used as the key into the host's app table.
     */
    private int mPage = 0;
    private GeneralRecyclerView mListView;
    private AppAdapter mAppAdapter;
    /**
     * The list handed to the adapter. It is either the same object as mSrcList (no filter) or a
     * filtered copy, which is why the patch methods touch both lists.
     */
    private List<App> mAppList;
    private List<App> mSrcList;


    @Override
    protected void initView(View contentView) {
        mListView = contentView.findViewById(R.id.mListView);
    }

    @Override
    protected void initData() {
        mPage = getPage();
        mListView.setGridMode(true);
        mListView.closeItemAnimator();
        //应用板块宽度280dp
        mListView.setGridWidth(UIUtils.dip2px(280));
        mAppAdapter = new AppAdapter(getActivity(), null);
        mAppAdapter.setControlApps(getControlApps());
        mListView.setAdapter(mAppAdapter);
        mAppAdapter.setOnAppCheckListener(this);
        mAppAdapter.setOnItemClickListener(this);
        refresh();
    }

    @Override
    public void onAppChecked(View view, final int position, boolean checked) {
        Dbg.print("onAppChecked", position, mAppList.get(position).packageName);
        final App app = mAppList.get(position);
        if(checked){ //添加防护应用
            //如果不是license版本，防护应用已有5个及以上时，弹出提示消息
            int n = mSafeManager.getBoxAppCount();
            // Below 5 controlled apps the add always goes ahead. At 5 or more, alertLicense
            // decides, and a true result stops the add. For example, 4 apps passes straight
            // through, while 5 reaches the license check.
            if(n >= 5 && LicenseManager.alertLicense(getActivity(), "提示：普通版可以隔离5个应用")){
                return; //alert 为 true，停止继续执行，拒绝添加防护
            }
            // A true result means checkMustApp has taken over the request. The app is then added
            // only in the callback, which redraws its own row and ignores the boolean it receives,
            // so this path returns without adding the app now.
            if(getMainUI().checkMustApp(app, new MainActivity.OnRequestDisableAppCallback(){
                @Override
                public void onRequestDisableApp(boolean b) {
                    addBox(app);
                    //更新界面checkbox状态
                    mAppAdapter.notifyItemRangeChanged(position, 1);
                }
            })){
                return;
            }
            addBox(app);
        }else{ //删除防护应用
            // Captured before unfreezing, because a successful freezePackage below clears
            // app.isFreeze.
            final boolean wasFrozen = app.isFreeze;
            mSafeManager.removeControlApp(getActivity(), app.packageName);
            removeControl(app);
            if(mSafeManager.freezePackage(app.packageName, false))
                app.isFreeze = false;
            // updateFreezeService runs only when the app was not frozen before it was removed.
            if(!wasFrozen)
                GrayBoxManager.updateFreezeService(getActivity());
        }
        // Redraws the toggled row for both branches. The checkMustApp path returns earlier and
        // relies on its callback instead.
        mAppAdapter.notifyItemRangeChanged(position, 1);
    }

    private void addBox(App app){
        mSafeManager.addControlApp(getActivity(), app.packageName);
        addControl(app);
        // isFreeze is set only when freezePackageOnly reports success.
        if(mSafeManager.freezePackageOnly(app.packageName, true)){
            app.isFreeze = true;
        }
        // A shortcut is created only for launcher apps while auto-create is on. If creation fails,
        // a toast asks the user to enable the permission in settings.
        if(Config.autoCreateAppShortcut && app.isLauncher && !ShortcutHelper.createAppShortcut(getActivity(), app.packageName)){
            showToast("创建快捷方式失败，请到设置开启权限");
        }
    }

    private void addControl(App app){
        getMainUI().addControl(app);
    }

    private void removeControl(App app){
        getMainUI().removeControl(app);
    }

    private List<App> getControlApps(){
        return getMainUI().getControlApps();
    }

    /**
     * This cast means the fragment works only inside MainActivity.
     */
    private MainActivity getMainUI(){
        return (MainActivity) getActivity();
    }

    public void refresh(){
        Hashtable<Integer, List<App>> appTable = getMainUI().getAppTable();
        // When the host has no table yet, mSrcList keeps its previous value.
        if(appTable != null)
            mSrcList = appTable.get(mPage);
        String keyword = getMainUI().getSearchContent().toLowerCase();
        mAppAdapter.setSearchContent(keyword);
        // With no filter flag and no keyword, the adapter shares mSrcList itself instead of a
        // copy.
        if(!Config.showLaunchAppOnly && !Config.showGrayBoxAppOnly && keyword.isEmpty()){
            mAppList = mSrcList;
        }else{
            mAppList = new ArrayList<>();
            boolean isFilterApp;
            for(App app : mSrcList){
                // Controlled apps always pass the flags. Other apps are hidden when
                // showGrayBoxAppOnly is set, or when showLaunchAppOnly is set and the app has no
                // launcher entry. For example, a non-launcher app with only showLaunchAppOnly set
                // is hidden, but kept if it is controlled.
                isFilterApp = !getControlApps().contains(app) && (Config.showGrayBoxAppOnly || (Config.showLaunchAppOnly && !app.isLauncher));
                if(isFilterApp)
                    continue;
                if(keyword.isEmpty()){
                    mAppList.add(app);
                    continue;
                }
                // Case-insensitive match on name or package name. Because && binds tighter than
                // ||, each null check guards only its own field.
                if(app.name != null && app.name.toLowerCase().contains(keyword) || app.packageName != null && app.packageName.toLowerCase().contains(keyword))
                    mAppList.add(app);
            }
        }
        Dbg.print("mAppList size=", CollectionTk.sizeof(mAppList));
        mAppAdapter.setApps(mAppList);
        mAppAdapter.notifyDataSetChanged();
    }

    public void removeApp(App app){
        mSrcList.remove(app);
        mAppList.remove(app);
        refreshUI();
    }

    /**
     * Replaces the old entry with newApp at the same index in each list it is found in. Only the
     * visible row is redrawn.
     */
    public void updateApp(App app, App newApp){
        Dbg.print("updateApp", app.packageName, newApp.packageName);
        int indexSrc = mSrcList.indexOf(app);
        int indexDst = mAppList.indexOf(app);
        if(indexSrc != -1){
            mSrcList.set(indexSrc, newApp);
        }
        if(indexDst != -1){
            mAppList.set(indexDst, newApp);
            mAppAdapter.notifyItemRangeChanged(indexDst, 1);
        }
    }

    /**
     * Linear search by package name; returns false for a null list or package.
     */
    private boolean findApp(List<App> list, String pkg){
        if(list == null || pkg == null)
            return false;
        for(App app : list){
            if(pkg.equals(app.packageName)){
                return true;
            }
        }
        return false;
    }

    public void addApp(App app){
        Dbg.print("添加应用", app.packageName);
        mSrcList.add(app);
        // Same visibility rule as refresh(), but control membership is checked by package name in
        // SafeManager. When mAppList is mSrcList (no filter, no keyword), the add above shows it.
        if(mAppList != mSrcList && (mSafeManager.getControlApps().contains(app.packageName) || (!Config.showGrayBoxAppOnly && (!Config.showLaunchAppOnly || app.isLauncher)))){
            String keyword = getMainUI().getSearchContent().toLowerCase();
            if(keyword.isEmpty()){
                mAppList.add(app);
            }else{
                if(app.name != null && app.name.toLowerCase().contains(keyword) || app.packageName != null && app.packageName.toLowerCase().contains(keyword))
                    mAppList.add(app);
            }
        }
        refreshUI();
    }

    public void refreshUI(){
        if(mAppAdapter != null){
            mAppAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes mAppList, the same list the adapter shows.
        final App app = mAppList.get(position);
        getMainUI().showAppControlDialog(app, true);
    }

    private void refreshUI(int pos){
        mAppAdapter.notifyItemRangeChanged(pos, 1);
    }

    @Override
    protected int bindView() {
        return R.layout.fragment_app;
    }
}
