/*
 * Describes one permission policy entry, with its display name, description, state and the
 * permissions it covers. It turns the state into a Chinese label and an allowed flag for the
 * policy list, and getSimpleName shortens permission names for display.
 */
package com.jalvalin.graybox.permission;

public class PermissionPolicy {

    /**
     * States 3 and 4 are the policy-enforced forms of 1 and 2; isAllow treats 1 and 3 as allowed.
     */
    public static final int STATE_ALLOW = 1;
    public static final int STATE_DENY = 2;
    public static final int STATE_POLICY_ALLOW = 3;
    public static final int STATE_POLICY_DENY = 4;

    public int index;
    public String name;
    public String desc;
    public int state;
    public String[] permissions;

    public boolean hasPermissions() {
        return permissions != null && permissions.length > 0;
    }

    public String getStateDesc() {
        switch(state) {
            case STATE_ALLOW:
                return "允许";
            case STATE_DENY:
                return "拒绝";
            case STATE_POLICY_ALLOW:
                return "强制允许";
            case STATE_POLICY_DENY:
                return "强制拒绝";
            default:
                return "未知";
        }
    }

    public boolean isAllow() {
        switch(state) {
            case STATE_ALLOW:
            case STATE_POLICY_ALLOW:
                return true;
        }
        return false;
    }

    /**
     * Returns the text after the last dot when the name is in android.permission or the flag is
     * set. For example, android.permission.CAMERA gives CAMERA, while com.foo.BAR gives BAR only
     * with the flag. A name whose last dot is missing, first or last is returned whole.
     */
    public static String getSimpleName(String name, boolean removeAndroidPermissionPrefix) {
        int index = name.lastIndexOf(".");
        if(index > 0 && index < name.length() - 1) {
            String prefix = name.substring(0, index);
            String suffix = name.substring(index + 1);
            if(removeAndroidPermissionPrefix || prefix.equals("android.permission")) {// 去除android.permission
                return suffix;
            }
        }
        return name;
    }
}
