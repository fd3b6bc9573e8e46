/*
 * Publishes, queries and removes this app's dynamic launcher shortcuts and requests pinned
 * shortcuts for other installed packages through ShortcutManager; it also reads the shortcut
 * declarations in other apps' manifests. Methods that take a Context use a ShortcutManager cached
 * in mShortcutManager, while the context-free ones ask GlobalManager for theirs. Dynamic shortcut
 * intents open DesktopShortcutActivity with "shortcutId" and "command" extras. Pinned ones open
 * ShortcutActionActivity, and their ids have the form "<package>/..." with "icon" and "localIcon"
 * extras, which both updateAppShortcutIcon overloads later read back to redraw the icons of frozen
 * or unfrozen apps. Dynamic calls return early below API 25 (N_MR1), and pin requests need API 26
 * (O).
 */
package com.jalvalin.graybox.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.ui.activity.DesktopShortcutActivity;
import com.jalvalin.graybox.ui.activity.ShortcutActionActivity;
import com.jalvalin.graybox.utils.ArrayUtils;
import com.jalvalin.graybox.utils.GsonUtils;
import com.jalvalin.graybox.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShortcutHelper
{
	/**
	 * Callback that delayShortcut stores into the shared ShortcutRunnable.
	 */
	public interface OnShortcutCallbacks {
		void onFinish();
	}
	
	/**
	 * Ids of this app's own dynamic shortcuts. getGrayBoxShortcutIds returns only the first three,
	 * and disableAllShortcut toggles those three as a group.
	 */
	public static final String ID_FREEZE_ALL		= "freeze_all";
	public static final String ID_MUTE				= "mute";
	public static final String ID_CONTROL			= "control";
	public static final String ID_CAMERA			= "camera";
	public static final String ID_PACKAGE			= "package";

	/**
	 * For these two packages, getAppShortcutNumber and getAppShortcutList return fixed lists from
	 * makeAlipayShortcuts and makeWxShortcuts instead of parsing the package's manifest.
	 */
	public static final String APPID_WX	  = "com.tencent.mm";
 	public static final String APPID_ALIPAY  = "com.eg.android.AlipayGphone";
	
	/**
	 * Filled by getShortcutManager from the first context that yields a service and reused for
	 * every later context-taking call.
	 */
	private static ShortcutManager mShortcutManager;
	
	/**
	 * Publishes or replaces a dynamic shortcut that opens DesktopShortcutActivity. A null label
	 * becomes one space and an icon of 0 becomes desktop_freeze_all. Any exception from
	 * addDynamicShortcuts is only printed, so the caller gets no sign of failure.
	 */
	public static void addShortcut(Context context, String id, String action, String label, int icon, int rank) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}

		// hasShortcut returns false when the lookup fails, and in that case the old entry is not
		// removed first.
		if(hasShortcut(id)) {
			removeShortcut(id);
		}

		ShortcutManager pShortcutManager = getShortcutManager(context);
		if (pShortcutManager == null) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context.getPackageName(), DesktopShortcutActivity.class.getName());
		intent.putExtra("shortcutId", id);
		// A null action leaves the "command" key absent rather than storing a null value.
		if(action != null)
			intent.putExtra("command", action);

		ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, id)
				.setShortLabel(label == null ? " " : label)
				.setLongLabel(label == null ? " " : label)
				.setIcon(Icon.createWithResource(context, icon == 0 ? R.drawable.desktop_freeze_all : icon))
				.setIntent(intent)
				.setRank(rank)
				.build();
		List<ShortcutInfo> shortcutInfos = new ArrayList<>();
		shortcutInfos.add(shortcutInfo);

		try {
			pShortcutManager.addDynamicShortcuts(shortcutInfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the same intent and labels as addShortcut but sets no rank, and passes them to
	 * updateShortcuts. That call only changes shortcuts already published under this id, so an
	 * unknown id stays unpublished.
	 */
	public static void updateShortcut(Context context, String id, String action, String label, int icon) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		if(context == null) {
			return;
		}

		ShortcutManager pShortcutManager = getShortcutManager(context);
		if (pShortcutManager == null) {
			return;
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(context.getPackageName(), DesktopShortcutActivity.class.getName());
			intent.putExtra("shortcutId", id);
			if(action != null)
				intent.putExtra("command", action);

			ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, id)
					.setShortLabel(label == null ? " " : label)
					.setLongLabel(label == null ? " " : label)
					.setIcon(Icon.createWithResource(context, icon == 0 ? R.drawable.desktop_freeze_all : icon))
					.setIntent(intent)
					.build();
			List<ShortcutInfo> shortcutInfos = new ArrayList<>();
			shortcutInfos.add(shortcutInfo);
			pShortcutManager.updateShortcuts(shortcutInfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes a null action and label and icon 0, so the shortcut gets a one-space label and the
	 * desktop_freeze_all icon.
	 */
	public static void addShortcut(Context context, String id, int rank) {
		addShortcut(context, id, null, null, 0, rank);
	}

	/**
	 * Publishes a dynamic shortcut for an installed app under the id "package_" + packageName, for
	 * example "package_com.example.app". It carries the command "package", the app's label, and
	 * its icon as a bitmap, or desktop_freeze_all when there is no bitmap.
	 */
	public static void addAppShortcut(Context context, String packageName) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}

		// The launch intent is only checked for null, so a package without one gets no shortcut.
		// The shortcut itself starts DesktopShortcutActivity, not this intent.
		Intent i = AppManager.getLaunchIntentEx(packageName);
		if(i == null) {
			return;
		}

		ShortcutManager pShortcutManager = getShortcutManager(context);
		if (pShortcutManager == null) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context.getPackageName(), DesktopShortcutActivity.class.getName());
		intent.putExtra("shortcutId", "package_" + packageName);
		intent.putExtra("command", "package"); // DesktopShortcutActivity handles "package_" ids in its default case

		String name  = AppManager.getAppLabel(packageName);
		Drawable drawable = AppManager.getAppIcon(packageName);
		Icon icon = null;
		Bitmap bitmap = drawable == null ? null : ImageUtils.drawableToBitmap(drawable);

		if(bitmap != null) {
			icon = Icon.createWithBitmap(bitmap);
		} else {
			icon = Icon.createWithResource(context, R.drawable.desktop_freeze_all);
		}

		ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "package_" + packageName)
				.setShortLabel(name)
				.setLongLabel(name).setIcon(icon)
				.setIntent(intent)
				.build();
		List<ShortcutInfo> shortcutInfos = new ArrayList<>();
		shortcutInfos.add(shortcutInfo);

		try {
			pShortcutManager.addDynamicShortcuts(shortcutInfos);
			Dbg.print("添加成功", packageName);
		} catch (Exception e) {
			Dbg.error("添加失败", e);
		}
	}

	/**
	 * Prefixes each package with "package_" to match the ids addAppShortcut used, then removes
	 * them all in one call. A null array is ignored, and an empty one stops at removeShortcuts'
	 * size check.
	 */
	public static void removeAppShortcuts(String...packageArray) {
		if(packageArray == null) {
			return;
		}
		List<String> list = new ArrayList<>();
		for(String pkg : packageArray) {
			list.add("package_" + pkg);
		}
		removeShortcuts(list);
	}

	public static void removeShortcut(String id) {
		removeShortcuts(ArrayUtils.newArrayList(id));
	}

	/**
	 * Returns silently on a null or empty list, below API 25, or when GlobalManager has no
	 * manager. Exceptions are printed, not thrown.
	 */
	public static void removeShortcuts(List<String> idList) {
		if(idList == null || idList.size() == 0) {
			return;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		ShortcutManager pShortCutManager = GlobalManager.getShortcutManager();
		if(pShortCutManager == null)
			return;

		try {
			pShortCutManager.removeDynamicShortcuts(idList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches the dynamic shortcuts in a line for an exact id match. Pinned shortcuts that are
	 * not also dynamic count as absent, and a lookup exception gives false just like a missing id.
	 */
	public static boolean hasShortcut(String id) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return false;
		}
		ShortcutManager pShortCutManager = GlobalManager.getShortcutManager();
		if(pShortCutManager == null) {
			return false;
		}
		try {
			List<ShortcutInfo> list = pShortCutManager.getDynamicShortcuts();
			if (list != null) {
				for (ShortcutInfo item : list) {
					if (item.getId().equals(id)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gives the enabled flag of the dynamic shortcut with this id. A missing id, an old platform
	 * and an exception all give false, so the caller cannot tell them apart from a disabled
	 * shortcut.
	 */
	public static boolean isShortcutEnabled(String id) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return false;
		}
		ShortcutManager pShortCutManager = GlobalManager.getShortcutManager();
		if(pShortCutManager == null) {
			return false;
		}
		try {
			List<ShortcutInfo> list = pShortCutManager.getDynamicShortcuts();
			if (list != null) {
				for (ShortcutInfo item : list) {
					if (item.getId().equals(id)) {
						return item.isEnabled();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null, not an empty list, below API 25, when there is no manager, or on an exception.
	 * Otherwise it lists the ids in the order getDynamicShortcuts gives them.
	 */
	public static List<String> getShortcutIds() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return null;
		}
		ShortcutManager pShortCutManager = GlobalManager.getShortcutManager();
		if(pShortCutManager == null)
			return null;
		try {
			List<ShortcutInfo> list = pShortCutManager.getDynamicShortcuts();
			List<String> idList = new ArrayList<>();
			for(ShortcutInfo info : list) {
				idList.add(info.getId());
			}
			return idList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a new list on each call, so callers may change it. ID_CAMERA and ID_PACKAGE are left
	 * out.
	 */
	public static List<String> getGrayBoxShortcutIds() {
		return ArrayUtils.newArrayList(ID_FREEZE_ALL, ID_MUTE, ID_CONTROL);
	}

	/**
	 * Clears every dynamic shortcut, including the "package_" ones from addAppShortcut. It does
	 * not touch the pinned shortcuts made by createAppShortcut.
	 */
	public static void removeAllShortcut() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		ShortcutManager pShortCutManager = GlobalManager.getShortcutManager();
		if(pShortCutManager == null)
			return;
		try {
			pShortCutManager.removeAllDynamicShortcuts();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazily looks up the shortcut service and caches it in the static field. If the lookup
	 * throws, the field stays null and the next call tries again.
	 */
	private static ShortcutManager getShortcutManager(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return null;
		}
		if (mShortcutManager == null) {
			try {
				mShortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mShortcutManager;
	}
	/**
	 * Unlike most methods here, this one does not catch exceptions from enableShortcuts or
	 * disableShortcuts; they reach the caller.
	 */
	public static void setShortcutEnabled(String id, boolean state) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		ShortcutManager pShortCutManager = GlobalManager.getShortcutManager();
		if(pShortCutManager == null)
			return;
		if(state) {
			pShortCutManager.enableShortcuts(ArrayUtils.newArrayList(id));
		} else {
			pShortCutManager.disableShortcuts(ArrayUtils.newArrayList(id));
		}
	}
	/**
	 * The flag has the opposite sense of setShortcutEnabled: true disables and false enables the
	 * three ids from getGrayBoxShortcutIds.
	 */
	public static void disableAllShortcut(boolean state) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		ShortcutManager pShortCutManager = GlobalManager.getShortcutManager();
		if(pShortCutManager == null)
			return;
		List<String> idList = getGrayBoxShortcutIds();
        if(CollectionTk.has(idList)) {
            if(state) {
                pShortCutManager.disableShortcuts(idList);
            } else {
                pShortCutManager.enableShortcuts(idList);
            }
        }
	}
	/**
	 * Counts the <shortcut> start tags in the "android.app.shortcuts" meta-data XML of every
	 * activity in the package. The two fixed packages give the size of their fixed lists, which is
	 * 3. When one activity throws, the count so far is kept and the rest are skipped. For example,
	 * two shortcuts in the first activity and an exception in the second return 2.
	 */
	public static int getAppShortcutNumber(Context context, String packageName) {
		if(packageName == null) return 0;
        if(packageName.equals(APPID_ALIPAY)) return makeAlipayShortcuts().size();
        if(packageName.equals(APPID_WX))     return makeWxShortcuts().size();
		int count = 0;
		try {
			PackageManager pm = context.getPackageManager();
			// GET_META_DATA fills activityInfo.metaData and GET_ACTIVITIES fills
			// packageInfo.activities. If activities comes back null, the loop throws, the outer
			// catch handles it, and 0 is returned.
			PackageInfo packageInfo = pm.getPackageInfo(packageName, AppManager.makePMFlags(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES));
			
			for (ActivityInfo activityInfo : packageInfo.activities) {
				XmlResourceParser xmlResourceParser = null;
				try {
					if (activityInfo.metaData == null) {
						continue;
					}
				
					if (!activityInfo.metaData.containsKey("android.app.shortcuts")) {
						continue;
					}
						
					// Loads the XML resource that the meta-data entry points to inside the target
					// package.
					xmlResourceParser = activityInfo.loadXmlMetaData(pm, "android.app.shortcuts");
					while (true) {
						// Only START_TAG events named "shortcut" add to the count, so nested
						// <intent> and <categories> tags and end tags are passed over.
						int result = xmlResourceParser.next();
						if (result == XmlResourceParser.END_DOCUMENT) {
							break;
						}
						if (result != XmlResourceParser.START_TAG) {
							continue;
						}
						String tag = xmlResourceParser.getName();
						if (!tag.equals("shortcut")) {
							continue;
						}
						count++;
					} //while
				} catch (Throwable e1) {
					//一些奇怪的应用可能会抛出异常，此时停止计数
					e1.printStackTrace();
					// This break sits inside the activity loop, so it ends the scan over all
					// remaining activities, and finally still closes the current parser.
					break;
				} finally {
					// The parser is still null when an activity was skipped before loading, so it
					// is checked before closing.
					if (xmlResourceParser != null) {
						xmlResourceParser.close();
					}
				}
			} //for
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Parses each activity's shortcut XML into AppShortcut objects, with labels resolved against
	 * the target package's own resources. It returns null for a null package, below API 25, for a
	 * package with no activities, or on any exception, and in that last case even entries parsed
	 * earlier are dropped. It returns an empty list when no activity declares shortcuts. The two
	 * fixed packages are answered before the API check.
	 */
	public static List<AppShortcut> getAppShortcutList(Context context, String packageName) {
		if(packageName == null) return null;
        if(packageName.equals(APPID_ALIPAY)) return makeAlipayShortcuts();
        if(packageName.equals(APPID_WX))     return makeWxShortcuts();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return null;
		}

 		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, AppManager.makePMFlags(PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES));
            if(packageInfo == null || packageInfo.activities == null || packageInfo.activities.length == 0) {
                return null;
            }

            // The label attributes hold resource ids from the target package, which only resolve
            // against that package's Resources and not this app's, so a package context is created
            // first.
            Context ctx = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            if (ctx == null) {
                return null;
            }
			List<AppShortcut> shortcutList = new ArrayList<>();

            Resources resources = ctx.getResources();
            Dbg.print("mResources=", resources);

			for (ActivityInfo activityInfo : packageInfo.activities) {
				if (activityInfo.metaData == null) {
					continue;
				}
			
				if (!activityInfo.metaData.containsKey("android.app.shortcuts")) {
					continue;
				}
					
				// A small state machine: a <shortcut> start tag creates the current entry, each
				// <intent> inside it fills the intent fields and adds the entry, and </shortcut>
				// clears it. A shortcut with no <intent> is never added. One with two intents is
				// added twice as the same object, holding the second intent's values.
				XmlResourceParser xmlResourceParser = activityInfo.loadXmlMetaData(pm, "android.app.shortcuts");
				if (xmlResourceParser != null) {
                    AppShortcut shortcut = null;
                    while (true) {
                        int result = xmlResourceParser.next();
                        if (result == XmlResourceParser.END_DOCUMENT) {
                            break;
                        }

                        if (result == XmlResourceParser.START_TAG) {
                            if ("shortcut".equals(xmlResourceParser.getName())) {
                                shortcut = new AppShortcut();

                                // Attributes are read in the android namespace. shortcutId is a
                                // literal string, while the icon and the labels are resource ids,
                                // with 0 meaning none. A label written as a literal instead of a
                                // resource reference yields 0 here, so the field stays null.
                                shortcut.shortcutId = xmlResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "shortcutId");
                                // The icon stays a raw resource id of the target package;
                                // createAppShortcut resolves it later through
                                // AppManager.getResources.
                                shortcut.icon = xmlResourceParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);

                                int shortcutShortLabel = xmlResourceParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "shortcutShortLabel", 0);
                                int shortcutLongLabel = xmlResourceParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "shortcutLongLabel", 0);
                                int shortcutDisabledMessage = xmlResourceParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "shortcutDisabledMessage", 0);
                                if (shortcutShortLabel != 0) {
                                    shortcut.shortcutShortLabel = resources.getString(shortcutShortLabel);
                                }
                                if (shortcutLongLabel != 0) {
                                    shortcut.shortcutLongLabel = resources.getString(shortcutLongLabel);
                                }
                                if (shortcutDisabledMessage != 0) {
                                    shortcut.shortcutDisabledMessage = resources.getString(shortcutDisabledMessage);
                                }

                            } else if ("intent".equals(xmlResourceParser.getName()) && shortcut != null) {
                                shortcut.action = xmlResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
                                shortcut.targetPackage = xmlResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "targetPackage");
                                shortcut.targetClass = xmlResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass");
                                shortcut.data = xmlResourceParser.getAttributeValue("http://schemas.android.com/apk/res/android", "data");
                                shortcutList.add(shortcut);
                            }
                        }

                        // Clearing the entry at </shortcut> keeps a later <intent> outside any
                        // shortcut from overwriting the previous entry or adding it again.
                        if (result == XmlResourceParser.END_TAG) {
                            if("shortcut".equals(xmlResourceParser.getName())) {
                                shortcut = null;
                            }
                        }
					} //while
					xmlResourceParser.close();
				}
			} //for
            return shortcutList;
        } catch(Exception e) {
            Dbg.error("getAppShortcutList", e);
        }
		return null;
	}

    /**
     * Builds three entries with ACTION_VIEW, a data URI for each, and this app's own drawables as
     * localIcon. There is no targetClass, so ShortcutActionActivity receives a null "targetClass"
     * extra for these.
     */
    private static List<AppShortcut> makeAlipayShortcuts() {
        List<AppShortcut> list = new ArrayList<>();
        AppShortcut shortcut1 = new AppShortcut();
        shortcut1.targetPackage = APPID_ALIPAY;
        // The id already includes the package. createAppShortcut then prepends it again, giving
        // APPID_ALIPAY + "/" + APPID_ALIPAY + "/scan", which still starts with the "<package>/"
        // prefix that updateAppShortcutIcon matches.
        shortcut1.shortcutId    = shortcut1.targetPackage + "/scan";
        shortcut1.action        = Intent.ACTION_VIEW;
        shortcut1.data          = "alipayqr://platformapi/startapp?saId=10000007";
        shortcut1.shortcutShortLabel = "扫一扫";
        shortcut1.shortcutLongLabel  = "扫一扫";
        // An empty disabled message; createAppShortcut does not read this field.
        shortcut1.shortcutDisabledMessage = "";
        shortcut1.localIcon = R.drawable.ic_alipay_scan;

        AppShortcut shortcut2 = new AppShortcut();
        shortcut2.targetPackage = APPID_ALIPAY;
        shortcut2.shortcutId    = shortcut1.targetPackage + "/qrcode";
        shortcut2.action        = Intent.ACTION_VIEW;
        shortcut2.data          = "alipayqr://platformapi/startapp?saId=20000123";
        shortcut2.shortcutLongLabel  = "收付款";
        shortcut2.shortcutShortLabel = "收付款";
        shortcut2.shortcutDisabledMessage = "";
        shortcut2.localIcon = R.drawable.ic_alipay_payment;

        AppShortcut shortcut3 = new AppShortcut();
        shortcut3.targetPackage = APPID_ALIPAY;
        shortcut3.shortcutId    = shortcut1.targetPackage + "/pay";
        shortcut3.action        = Intent.ACTION_VIEW;
        shortcut3.data          = "alipayqr://platformapi/startapp?saId=20000116";
        shortcut3.shortcutLongLabel  = "转账";
        shortcut3.shortcutShortLabel = "转账";
        shortcut3.shortcutDisabledMessage = "";
        shortcut3.localIcon = R.drawable.ic_alipay_payment;

        list.add(shortcut1);
        list.add(shortcut2);
        list.add(shortcut3);
        return list;
	}
	
	/**
	 * Builds three entries that name an explicit targetClass and carry their options in params
	 * instead of data URIs. createAppShortcut turns params into JSON under the "params" extra.
	 */
	private static List<AppShortcut> makeWxShortcuts() {
        List<AppShortcut> list = new ArrayList<>();
        AppShortcut shortcut1 = new AppShortcut();
        shortcut1.targetPackage = APPID_WX;
        shortcut1.targetClass   = "com.tencent.mm.ui.LauncherUI";
        shortcut1.shortcutId    = shortcut1.targetPackage + "/scan";
        shortcut1.action        = Intent.ACTION_VIEW;
        shortcut1.shortcutLongLabel  = "扫一扫";
        shortcut1.shortcutShortLabel = "扫一扫";
        shortcut1.shortcutDisabledMessage = "";
        shortcut1.localIcon = R.drawable.ic_weixin_scan;
        shortcut1.params = new HashMap<>();
        // params holds both Boolean and String values, and they reach ShortcutActionActivity only
        // as JSON text.
        shortcut1.params.put("LauncherUI.From.Scaner.Shortcut", true);

        AppShortcut shortcut2 = new AppShortcut();
        shortcut2.targetPackage = APPID_WX;
        shortcut2.targetClass   = "com.tencent.mm.ui.LauncherUI";
        // Built from shortcut1's targetPackage, which has the same value as shortcut2's.
        shortcut2.shortcutId    = shortcut1.targetPackage + "/pay";
        shortcut2.action        = Intent.ACTION_VIEW;
        shortcut2.shortcutLongLabel  = "收付款";
        shortcut2.shortcutShortLabel = "收付款";
        shortcut2.shortcutDisabledMessage = "";
        shortcut2.localIcon = R.drawable.ic_weixin_pay;
        shortcut2.params = new HashMap<>();
        shortcut2.params.put("LauncherUI.Shortcut.LaunchType", "launch_type_offline_wallet");

        AppShortcut shortcut3 = new AppShortcut();
        shortcut3.targetPackage = APPID_WX;
        shortcut3.targetClass   = "com.tencent.mm.ui.LauncherUI";
        shortcut3.shortcutId    = shortcut1.targetPackage + "/my_qrcode";
        shortcut3.action        = Intent.ACTION_VIEW;
        shortcut3.shortcutLongLabel  = "我的二维码";
        shortcut3.shortcutShortLabel = "我的二维码";
        shortcut3.shortcutDisabledMessage = "";
        shortcut3.localIcon = R.drawable.ic_weixin_my_qrcode;
        shortcut3.params = new HashMap<>();
        shortcut3.params.put("LauncherUI.Shortcut.LaunchType", "launch_type_my_qrcode");

        list.add(shortcut1);
        list.add(shortcut2);
        list.add(shortcut3);
        return list;
	}
	
	/**
	 * Asks the launcher to pin a shortcut that opens ShortcutActionActivity, passing the
	 * AppShortcut's intent fields as extras, so the target app is never launched straight from the
	 * launcher. On API 25 everything is built but false is returned, because pinning needs API 26.
	 * The result is updateShortcuts' answer when the id is already a dynamic shortcut, and
	 * otherwise requestPinShortcut's.
	 */
	public static boolean createAppShortcut(Context context, String targetPackage, AppShortcut appShortcut) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return false;
		}

        // For example, targetPackage "com.example.app" and shortcutId "scan" give
        // "com.example.app/scan", whose "com.example.app/" prefix is what updateAppShortcutIcon
        // looks for.
        String id = targetPackage + "/" + appShortcut.shortcutId;
		ShortcutManager pShortcutManager = getShortcutManager(context);
		if (pShortcutManager == null) {
			return false;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context.getPackageName(), ShortcutActionActivity.class.getName()); //关联的Activity
		intent.putExtra("action", appShortcut.action);
		// Entries parsed from a manifest may have no targetPackage attribute; the package being
		// shortcut is then used.
		intent.putExtra("targetPackage", TextTk.has(appShortcut.targetPackage) ? appShortcut.targetPackage : targetPackage);
		intent.putExtra("targetClass", appShortcut.targetClass);
		intent.putExtra("data", appShortcut.data);
        intent.putExtra("id",   id);
        // The icon ids are stored in the intent so that updateAppShortcutIcon can rebuild the same
        // picture later from the pinned shortcut alone.
        intent.putExtra("icon", appShortcut.icon);
        intent.putExtra("localIcon", appShortcut.localIcon);
        if(appShortcut.params != null) {
            intent.putExtra("params", GsonUtils.beanToJson(appShortcut.params));
        }

        Drawable drawable = null;
        Resources resources = AppManager.getResources(context, targetPackage);
        try {
            // The icon is chosen in this order: localIcon (a drawable of this app), then icon (a
            // resource of the target package), then the target's app icon. An exception leaves
            // drawable null, and a null bitmap below falls back to desktop_freeze_all.
            int iconRes = appShortcut.icon;
            int localIconRes = appShortcut.localIcon;
            if(localIconRes != 0) {
                drawable = ContextCompat.getDrawable(context, localIconRes);
            } else {
                if(iconRes == 0) {
                    drawable = AppManager.getAppIcon(targetPackage);
                } else {
                    drawable = resources.getDrawable(iconRes);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Bitmap bitmap = null;

        //显示被冻结应用快捷方式的图标为灰冻色
        if(GrayBoxManager.isShortcutIconStyleEnabled()) {
            if(SafeManager.isPackageFreeze(targetPackage)) {
                // isShortcutIconStyleGray chooses which of drawableToDisabled's two disabled
                // renderings is used.
                bitmap = ImageUtils.drawableToDisabled(drawable, GrayBoxManager.isShortcutIconStyleGray());
            } else {
                bitmap = ImageUtils.drawableToBitmap(drawable);
            }
        } else {
            bitmap = ImageUtils.drawableToBitmap(drawable);
        }

        // The Builder rejects an empty label, and a manifest may leave either one out: each falls
        // back to the other, and the short one then to the target's app label.
        String shortLabel = TextTk.has(appShortcut.shortcutShortLabel) ? appShortcut.shortcutShortLabel
                : TextTk.has(appShortcut.shortcutLongLabel) ? appShortcut.shortcutLongLabel : AppManager.getAppLabel(targetPackage);
        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, id)
                .setShortLabel(shortLabel)
                .setLongLabel(TextTk.has(appShortcut.shortcutLongLabel) ? appShortcut.shortcutLongLabel : shortLabel)
                .setIcon(bitmap == null ? Icon.createWithResource(context, R.drawable.desktop_freeze_all) : Icon.createWithBitmap(bitmap))
                .setIntent(intent)
                .build();

        try {
            // createShortcutResultIntent and requestPinShortcut need API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent result = pShortcutManager.createShortcutResultIntent(shortcutInfo);
                // The system sends this broadcast once the shortcut is pinned. Request code 0 is
                // used for every call.
                PendingIntent callback = PendingIntent.getBroadcast(context, 0, result, PendingIntent.FLAG_IMMUTABLE);

                // When the id is already published, it is updated in place, so the user is not
                // asked to pin it a second time.
                if(hasShortcut(id)) {
                	boolean r = pShortcutManager.updateShortcuts(ArrayUtils.newArrayList(shortcutInfo));
                	Dbg.print(r);
                	return r;
                }
                boolean r = pShortcutManager.requestPinShortcut(shortcutInfo,
                        callback.getIntentSender());
                Dbg.print(r);
				return r;
            }
        } catch (Exception e) {
        	Dbg.error("createAppShortcut", e);
         }
		return false;
	}
	public static boolean createAppShortcut(Context context, String targetPackage) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return false;
		}
        String id = targetPackage + "/*";
		ShortcutManager pShortcutManager = getShortcutManager(context);
		if (pShortcutManager == null) {
			return false;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context.getPackageName(), ShortcutActionActivity.class.getName()); //关联的Activity
		intent.putExtra("package", targetPackage);
        intent.putExtra("id",   id);
        
        try {
        	Drawable drawable = AppManager.getAppIcon(targetPackage);
        	Bitmap bitmap = null;

            //显示被冻结应用快捷方式的图标为灰冻色
            if(GrayBoxManager.isShortcutIconStyleEnabled()) {
                if(SafeManager.isPackageFreeze(targetPackage)) {
                    bitmap = ImageUtils.drawableToDisabled(drawable, GrayBoxManager.isShortcutIconStyleGray());
                } else {
                    bitmap = ImageUtils.drawableToBitmap(drawable);
                }
            } else {
                bitmap = ImageUtils.drawableToBitmap(drawable);
            }

            // The app label is used for both labels; the Builder's rule against empty labels
            // applies here too.
            String label = AppManager.getAppLabel(targetPackage);
			ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, id).setShortLabel(label)
	                .setLongLabel(label)
	                .setIcon(bitmap == null ? Icon.createWithResource(context, R.drawable.desktop_freeze_all) : Icon.createWithBitmap(bitmap))
	                .setIntent(intent)
	                .build();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            Intent result = pShortcutManager.createShortcutResultIntent(shortcutInfo);
	            PendingIntent callback = PendingIntent.getBroadcast(context, 0, result, PendingIntent.FLAG_IMMUTABLE);
	
	            if(hasShortcut(id)) {
	            	return pShortcutManager.updateShortcuts(ArrayUtils.newArrayList(shortcutInfo));
	            }
	            return pShortcutManager.requestPinShortcut(shortcutInfo,
	                    callback.getIntentSender());
	        }
        } catch (Exception e) {
        	Dbg.error("createAppShortcut", e);
         }
		return false;
	}

	/**
	 * One shared runnable means at most one delayed run is pending at a time. delayShortcut
	 * removes it before scheduling it again, so rapid calls collapse into one run 500 ms after the
	 * last call, holding the last callback.
	 */
	private static final ShortcutRunnable mShortcutRunnable = new ShortcutRunnable();
	public static void delayShortcut(OnShortcutCallbacks callback) {
		MainApp.remove(mShortcutRunnable);
		mShortcutRunnable.setCallbacks(callback);
		MainApp.runDelayTask( 500, mShortcutRunnable);
	}
	/**
	 * Removes the pending run, if any, from MainApp's queue.
	 */
	public static void cancelStartShortcut() {
		MainApp.remove(mShortcutRunnable);
	}

	/**
	 * 修改应用程序快捷方式图标(禁用或正常)
	 */
	public static boolean updateAppShortcutIcon(Context context, String targetPackage, boolean disabled) {
		// Does nothing while the icon style is off. The return value is false on every path.
		if(!GrayBoxManager.isShortcutIconStyleEnabled()) {
			return false;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return false;
		}
		ShortcutManager pShortcutManager = getShortcutManager(context);
		if (pShortcutManager == null) {
			return false;
		}

		List<ShortcutInfo> shortcutList = null;
		try {
			// Only pinned shortcuts are scanned, since those are the ones createAppShortcut makes.
			shortcutList = pShortcutManager.getPinnedShortcuts();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (shortcutList == null) {
			return false;
		}

		Dbg.print("数量=" + CollectionTk.sizeof(shortcutList));
		for (ShortcutInfo info : shortcutList) {
			Dbg.print("id=" + info.getId());
			// The trailing "/" stops a package such as "com.a" from matching the shortcuts of
			// "com.ab".
			if(!info.getId().startsWith(targetPackage + "/")) {
				continue;
			}
			Intent intent = info.getIntent();
			if(intent == null) {
				continue;
			}
			int iconRes = intent.getIntExtra("icon", 0);
			int localIconRes = intent.getIntExtra("localIcon", 0);

			Drawable drawable = null;
			try {
                if(localIconRes != 0) {
                    drawable = ContextCompat.getDrawable(context, localIconRes);
                } else {
                    if(iconRes == 0) {
                        drawable = AppManager.getAppIcon(targetPackage);
                    } else {
                        drawable = AppManager.getResources(context, targetPackage).getDrawable(iconRes);
                    }
                }
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				Bitmap bitmap = null;
				if(disabled) {
					bitmap = ImageUtils.drawableToDisabled(drawable, GrayBoxManager.isShortcutIconStyleGray());
				} else {
					bitmap = ImageUtils.drawableToBitmap(drawable);
				}

				// The labels and intent are copied unchanged, so only the icon is replaced.
				ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, info.getId())
						.setShortLabel(info.getShortLabel())
						.setLongLabel(info.getLongLabel())
						.setIcon(bitmap == null ? Icon.createWithResource(context, R.drawable.desktop_freeze_all) : Icon.createWithBitmap(bitmap))
						.setIntent(intent)
						.build();

				// Each match is updated on its own, and only on API 26+. On API 25 the rebuilt
				// info is thrown away.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					boolean result = pShortcutManager.updateShortcuts(ArrayUtils.newArrayList(shortcutInfo));
					Dbg.print(result);
				}
			} catch (Throwable e) {
				Dbg.error("updateAppShortcutIcon", e);
			}
		}
		return false;
	}

	/**
	 * 修改应用程序快捷方式图标(禁用或正常)
	 *
	 * @param colorFilter        0:原图 1:灰冻图 其他:非灰冻的禁用图
	 */
	public static boolean updateAppShortcutIcon(Context context, List<String> targetPackageList, int colorFilter) {
		// Unlike the single-package overload, this one ignores isShortcutIconStyleEnabled, takes
		// the icon style from colorFilter, and updates all matches in one batch. It also returns
		// false on every path.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return false;
		}
		ShortcutManager pShortcutManager = getShortcutManager(context);
		if (pShortcutManager == null) {
			return false;
		}

		List<ShortcutInfo> shortcutList = null;
		try {
			shortcutList = pShortcutManager.getPinnedShortcuts();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (shortcutList == null) {
			return false;
		}

		Dbg.print("数量=" + CollectionTk.sizeof(shortcutList));
		List<ShortcutInfo> newShortcutInfoList = new ArrayList<>();
		for (ShortcutInfo info : shortcutList) {
			Dbg.print("id=" + info.getId());
			String targetPackage = null;
			// Package names cannot contain "/", so an id's prefix up to its first slash can equal
			// at most one distinct name in the list.
			for (String packageName : targetPackageList) {
				if (info.getId().startsWith(packageName + "/")) {
					targetPackage = packageName;
				}
			}

			if(targetPackage == null) {
				continue;
			}

			Intent intent = info.getIntent();
			if(intent == null) {
				continue;
			}
			// As in the single-package overload, localIcon wins over icon, and both 0 fall back to
			// the target's app icon.
			int iconRes = intent.getIntExtra("icon", 0);
			int localIconRes = intent.getIntExtra("localIcon", 0);

			Drawable drawable = null;
			try {
				if(localIconRes != 0) {
					drawable = ContextCompat.getDrawable(context, localIconRes);
				} else if(iconRes == 0) {
					drawable = AppManager.getAppIcon(targetPackage);
				} else {
					drawable = AppManager.getResources(context, targetPackage).getDrawable(iconRes);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				Bitmap bitmap = null;
				if(colorFilter == 0) {
					bitmap = ImageUtils.drawableToBitmap(drawable);
				} else {
					// colorFilter 1 passes true, giving the gray disabled icon; any other nonzero
					// value, for example 2, passes false.
					bitmap = ImageUtils.drawableToDisabled(drawable, colorFilter == 1);
				}

				ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, info.getId())
						.setShortLabel(info.getShortLabel())
						.setLongLabel(info.getLongLabel())
						.setIcon(bitmap == null ? Icon.createWithResource(context, R.drawable.desktop_freeze_all) : Icon.createWithBitmap(bitmap))
						.setIntent(intent)
						.build();
				newShortcutInfoList.add(shortcutInfo);
			} catch (Throwable e) {
				Dbg.error("updateAppShortcutIcon", e);
			}
		}

		// One updateShortcuts call covers all rebuilt shortcuts, and it is skipped when nothing
		// matched. updateShortcuts exists from API 25, so this overload also works there.
		if (newShortcutInfoList.size() > 0) {
			boolean result = pShortcutManager.updateShortcuts(newShortcutInfoList);
			Dbg.print(result);
		}
		return false;
	}
}
