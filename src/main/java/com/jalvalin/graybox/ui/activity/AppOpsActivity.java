/*
 * Shows the app-op modes of one package, named by the "package" intent extra, and lets the user
 * change them. initData attaches an empty adapter. refresh then loads the op list on a background
 * thread and posts it to the UI thread, where mAppOpList and the adapter are set together. A row's
 * drop control opens a picker. The chosen mode is written through mSafeManager, read back, and
 * split into the item's current and default modes. Changes need Shizuku or root mode; in any other
 * mode a notice dialog is shown and the list can only be browsed.
 */
package com.jalvalin.graybox.ui.activity;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.permission.AppOp;
import com.jalvalin.graybox.permission.AppOpAdapter;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.utils.DialogUtils;
import com.jalvalin.graybox.widget.TitleView;

import java.util.List;

public class AppOpsActivity extends GrayBoxActivity implements AppOpAdapter.OnDropClickListener {

    private ListView mListView;
    private TitleView mTitleView;

    private AppOpAdapter mAppOpAdapter;
    /**
     * Stays null until the first refresh completes. onDropClick indexes into it by adapter
     * position, and rows only exist once the adapter has received this same list.
     */
    private List<AppOp> mAppOpList;
    private String packageName;

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_app_ops);
        // Returning false lets BaseActivity.onCreate go on to call initView and then initData.
        return false;
    }

    @Override
    protected void initView() {
        mListView = $(R.id.mListView);
        mTitleView = $(R.id.mTitleView);
        $(R.id.mMenuButton).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {
        // Without the extra there is nothing to show, so the activity finishes before any adapter
        // or load is set up.
        packageName = getIntent().getStringExtra("package");
        if (packageName == null) {
            finish();
            return;
        }
        mTitleView.setText(AppManager.getAppLabel(packageName));

        mAppOpAdapter = new AppOpAdapter(this, null);
        mListView.setAdapter(mAppOpAdapter);
        mAppOpAdapter.setOnDropClickListener(this);

        refresh();

        // Checked after refresh has started, so the browse-only notice appears while the list is
        // still loading.
        if (!(GrayBoxManager.isShizukuMode() || GrayBoxManager.isRootDevice())) {
            DialogUtils.show(me, "该模式下仅支持浏览，请切换到【Root】或【Shizuku】模式修改");
        }
    }

    private void refresh() {
        progressStart();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Locking on the class object makes loads from any instance run one at a time. The
                // UI runnable is only posted under the lock and runs later on the main thread.
                synchronized (AppOpsActivity.class) {
                    List<AppOp> appOps = mSafeManager.getAppOpList(me, packageName);
                    MainApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressEnd();
                            // The list field and the adapter's data are changed in the same
                            // UI-thread step, so a position passed to onDropClick always refers to
                            // the list on screen.
                            mAppOpList = appOps;
                            mAppOpAdapter.setAppOps(mAppOpList);
                            mAppOpAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void viewClick(View v) {
        PopupMenu popupMenu = UIUtils.makePopupMenu(this, R.menu.appops_policy, v, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mi_detail_mode) {
                    // Config.appOpsDetailMode is a static flag, so the toggle carries over to
                    // later screens; the list is redrawn at once.
                    Config.appOpsDetailMode = !Config.appOpsDetailMode;
                    mAppOpAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        MenuItem mi_detail_mode = popupMenu.getMenu().findItem(R.id.mi_detail_mode);
        // The item is made checkable only while the flag is on, so a check mark appears only in
        // detail mode.
        mi_detail_mode.setCheckable(Config.appOpsDetailMode);
        mi_detail_mode.setChecked(Config.appOpsDetailMode);
        popupMenu.show();
    }

    @Override
    public void onDropClick(View v, final int position) {
        // The same mode check as in initData, repeated here because the earlier dialog only warns
        // and does not stop edits.
        if (!GrayBoxManager.isShizukuMode() && !GrayBoxManager.isRootDevice()) {
            DialogUtils.show(me, "该模式下仅支持浏览，请切换到【Root】或【Shizuku】模式修改");
            return;
        }
        final AppOp item = mAppOpList.get(position);
        PopupMenu popupMenu = UIUtils.makePopupMenu(this, R.menu.appops_picker, v, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // When alertLicense returns true, the change is dropped before any mode is
                // written.
                if (LicenseManager.alertLicense(me)) return false;
                int mode;
                switch (menuItem.getItemId()) {
                    case R.id.mi_allow:
                        mode = AppOpsManager.MODE_ALLOWED;
                        break;
                    case R.id.mi_ignore:
                        mode = AppOpsManager.MODE_IGNORED;
                        break;
                    case R.id.mi_deny:
                        mode = AppOpsManager.MODE_ERRORED;
                        break;
                    case R.id.mi_default:
                        mode = AppOpsManager.MODE_DEFAULT;
                        break;
                    case R.id.mi_foreground:
                        mode = AppOpsManager.MODE_FOREGROUND;
                        break;
                    default:
                        // -1 marks a menu item with no mode, so nothing is written for it.
                        mode = -1;
                        break;
                }
                if (mode != -1) {
                    if (mSafeManager.setAppOpMode(packageName, item.opstr, mode)) {
                        // The item is updated from the packed value read back after a successful
                        // write, not from the requested mode.
                        mode = mSafeManager.getAppOpMode(packageName, item.opstr);
                        // low 16 bits: current mode, high bits: default mode
                        item.mode = mode & 0xffff;
                        // Example: a read-back of (3 << 16) | 1 = 196609 gives mode = 196609 &
                        // 0xffff = 1 and defaultMode = 196609 >> 16 = 3.
                        item.defaultMode = mode >> 16;
                        mAppOpAdapter.notifyDataSetChanged();
                    } else {
                        showToast(R.string.operation_failure);
                    }
                }
                return false;
            }
        });
        // MODE_FOREGROUND is offered only on Android Q (API 29) and later; on older devices the
        // picker hides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.getMenu().findItem(R.id.mi_foreground).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.mi_foreground).setVisible(false);
        }
        popupMenu.show();
    }
}
