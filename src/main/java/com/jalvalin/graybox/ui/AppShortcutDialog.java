/*
 * Shows a PopupMenu anchored to a view: the first entry opens the app by name, and one entry
 * follows for each shortcut that ShortcutHelper returns for packageName. A click is reported to
 * the optional listener, either as the default open or with the chosen AppShortcut. setName,
 * setPackageName and the listener are set before show.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.AppShortcut;
import com.jalvalin.graybox.common.ShortcutHelper;

import java.util.List;

public class AppShortcutDialog {
    private Context mContext;
    private String name;
    private String packageName;
    private List<AppShortcut> mShortcutList;
    
    /**
     * Optional; when null, menu clicks do nothing.
     */
    private OnCreateShortcutListener onCreateShortcutListener;
    
    public AppShortcutDialog(Context ctx) {
        mContext = ctx;
    }
    
    public void show(View anchor) {
        PopupMenu popupMenu = new PopupMenu(mContext, anchor);
        Menu menu = popupMenu.getMenu();
        // Every item has id 0, so only the order tells items apart: order 0 is the open entry and
        // order i+1 is shortcut i.
        menu.add(0, 0, 0, "打开" + name);
        mShortcutList = ShortcutHelper.getAppShortcutList(mContext, packageName);
        // A null or empty shortcut list leaves only the open entry.
        if (mShortcutList != null && mShortcutList.size() > 0) {
            for (int i = 0; i < mShortcutList.size(); i++) {
                MenuItem item = menu.add(0, 0, i + 1, mShortcutList.get(i).shortcutShortLabel);
                item.setVisible(true);
            }
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Dbg.print(item.getOrder());
                if (onCreateShortcutListener != null) {
                    // Order maps back to a list index by subtracting 1; for example, order 2
                    // selects mShortcutList.get(1), the second shortcut.
                    if (item.getOrder() > 0) {
                        AppShortcut shortcut = mShortcutList.get(item.getOrder() - 1);
                        onCreateShortcutListener.onCreateShortcut(packageName, shortcut);
                    } else {
                        onCreateShortcutListener.onCreateDefault(packageName);
                    }
                }
                // Returning false reports that this listener did not consume the click.
                return false;
            }
        });
        popupMenu.setGravity(Gravity.CENTER);
        popupMenu.show();
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setOnCreateShortcutListener(OnCreateShortcutListener onCreateShortcutListener) {
        this.onCreateShortcutListener = onCreateShortcutListener;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    public interface OnCreateShortcutListener {
        void onCreateDefault(String packageName);
        
        void onCreateShortcut(String packageName, AppShortcut shortcut);
    }
}
