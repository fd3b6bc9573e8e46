/*
 * A standalone main entry, run as a shell process, that makes the app's DAReceiver the device
 * owner. It reads dumpsys account. When account apps or user ids are found, it disables each
 * account app, removes each user except id 0, retries the set-device-owner command and then
 * re-enables the account apps. When none are found, it sends the command once. Every step goes
 * through AdbShellHelper.exec, and any throwable is only logged.
 */
package com.jalvalin.graybox.safe;

import android.util.Log;

import com.jalvalin.graybox.toolkit.CollectionTk;

import java.util.HashSet;
import java.util.Set;

public class OpenDpmEntry {
    public static void main(String[] args) {
        Log.i("WALX_BOX", "OpenDpmEntry start");
        String accountCmd = "dumpsys account";
        String setOwnerCmd = "dpm set-device-owner com.jalvalin.graybox/.safe.DAReceiver";
        String output = AdbShellHelper.exec(accountCmd);
        try {
            UserAccount accounts = parseAccountApps(output);
            if (accounts != null
                    && (!accounts.accountApps.isEmpty()
                    || !accounts.userIds.isEmpty())) {
                // 有账户才执行
                // 禁用账户
                if (CollectionTk.has(accounts.accountApps)) {
                    for (String pkg : accounts.accountApps) {
                        String cmd = "pm disable-user " + pkg;
                        AdbShellHelper.exec(cmd);
                    }
                }
                // 删除其他用户
                if (CollectionTk.has(accounts.userIds)) {
                    for (String id : accounts.userIds) {
                        if (id.equals("0"))
                            continue;
                        String cmd = "pm remove-user " + id;
                        AdbShellHelper.exec(cmd);
                    }
                }
                // 执行DPM
                int tries = 0;
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    output = AdbShellHelper.exec(setOwnerCmd);
                    if (output != null && output.trim().startsWith("Success"))
                        break;
                    tries++;
                    if (tries >= 20) break;
                }
                // 启用账号
                if (CollectionTk.has(accounts.accountApps)) {
                    for (String pkg : accounts.accountApps) {
                        String cmd = "pm enable " + pkg;
                        AdbShellHelper.exec(cmd);
                    }
                }
                Thread.sleep(2000);
            } else {
                AdbShellHelper.exec(setOwnerCmd);
            }
        } catch (Throwable e) {
            Log.e("WALX_BOX", e.toString());
            if (e.getCause() != null)
                Log.e("WALX_BOX", e.getCause().toString());
        }
        Log.i("WALX_BOX", "OpenDpmEntry end");
    }

    /**
     * Takes package names from ServiceInfo lines, as the text between "ComponentInfo{" and the
     * next "/", and user ids from "User UserInfo{" lines, as the text up to the first ":". For
     * example, "User UserInfo{0:System:13}:" yields "0". Returns null on empty input or when
     * nothing matched, so the caller's null check covers the no-account case.
     */
    private static UserAccount parseAccountApps(String dumpsys_account) {
        if (dumpsys_account == null
                || dumpsys_account.length() == 0) return null;
        String[] lines = dumpsys_account.split("\n");
        UserAccount accounts = new UserAccount();
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("ServiceInfo")) {
                // ServiceInfo: ComponentInfo{com.android.mms/com.android.mms.service.AccountAuthenticatorService}
                int s = line.indexOf("ComponentInfo{");
                if (s >= 0) {
                    s += "ComponentInfo{".length();
                    int e = line.indexOf("/", s);
                    if (s > 0 && e > 0) {
                        String pkgName = line.substring(s, e);
                        accounts.accountApps.add(pkgName);
                    }
                }
            } else if (line.startsWith("User UserInfo{")) {
                // User UserInfo{0:System:13}:
                int s = "User UserInfo{".length();
                int e = line.indexOf(":", s);
                if (e > 0) {
                    String id = line.substring(s, e);
                    accounts.userIds.add(id);
                }
            }
        }
        if (accounts.userIds.isEmpty()
                && accounts.accountApps.isEmpty()) {
            accounts = null;
        }
        return accounts;
    }

    /**
     * Sets drop repeated package names and ids that appear several times in the dump.
     */
    private static class UserAccount {
        public Set<String> userIds;
        public Set<String> accountApps;

        UserAccount() {
            userIds = new HashSet<>();
            accountApps = new HashSet<>();
        }
    }
}
