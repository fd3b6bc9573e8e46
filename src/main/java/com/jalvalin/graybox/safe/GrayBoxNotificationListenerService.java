/*
 * Mirrors the package names of the currently active notifications into the SafeManager instance's
 * notification app set. On connection and on each posted or removed notification, the set is
 * cleared and rebuilt from getActiveNotifications, so it holds only packages with a notification
 * still showing.
 */
package com.jalvalin.graybox.safe;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.jalvalin.graybox.application.Dbg;

import java.util.Set;

public class GrayBoxNotificationListenerService extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        updateNotificationApps();
    }

    private void updateNotificationApps() {
        StatusBarNotification[] notifications = getActiveNotifications();
        SafeManager.updateInstance(); // the set belongs to the chosen mode's manager, which the freeze service uses
        // Clearing before the rebuild drops packages whose last notification is gone;
        // getActiveNotifications may return null, which leaves the set empty.
        SafeManager.getInstance().getNotificationApps().clear();
        if (notifications != null) {
            for (StatusBarNotification notification : notifications) {
                SafeManager.getInstance().getNotificationApps().add(notification.getPackageName());
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        super.onNotificationPosted(notification);
        updateNotificationApps();
    }

    /**
     * Debug dump of a notification and each of its extras keys.
     */
    private void print(String status, StatusBarNotification sbn) {
        Dbg.print("\n============================================");
        Dbg.print(status, sbn.toString());

        Notification n = sbn.getNotification();
        Dbg.print(status, n.toString());

        Bundle bundle = n.extras;
        if (bundle != null) {
            Dbg.print(status, "bundle=");
            Set<String> keySet = bundle.keySet();
            if (keySet != null) {
                for (String key : keySet) {
                    Dbg.print(key, bundle.get(key));
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        super.onNotificationRemoved(notification);
        // Removal triggers the same full rebuild rather than removing a single package, since that
        // package may still have other notifications.
        updateNotificationApps();
    }

}
