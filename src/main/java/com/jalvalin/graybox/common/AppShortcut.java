/*
 * Plain holder for one shortcut's id, labels, icons, intent action and data, target component and
 * extra params; it has no behaviour.
 */
package com.jalvalin.graybox.common;

import java.util.Map;

public class AppShortcut {
	public int icon;
	public String shortcutId;
	public String action;
	public String data;
	public String shortcutShortLabel;
	public String shortcutLongLabel;
	public String shortcutDisabledMessage;
	public int localIcon;

	public Map<String, Object> params;
	public String targetPackage;
	public String targetClass;
}
