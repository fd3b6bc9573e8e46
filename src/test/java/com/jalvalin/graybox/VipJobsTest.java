/*
 * Robolectric tests of the VIP-gated screens: control mode and its switch and function pickers,
 * the VIP settings page, restrictions, the Wi-Fi SSID policy and the settings props viewer.
 * Without a licence each gated action opens the licence dialog; refuseLicence checks its title and
 * presses the negative button. The test then checks that preferences, Config fields and system
 * state were left unchanged. The static helpers read the latest dialog through ShadowDialog, find
 * preference fragments by container id after idling, and consume started activities one at a time,
 * so their calls follow the order in which the screens are used.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.UserManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.SafeSwitch;
import com.jalvalin.graybox.ui.SwitchPickerDialog;
import com.jalvalin.graybox.ui.activity.ControlFunActivity;
import com.jalvalin.graybox.ui.activity.ControlSettingsActivity;
import com.jalvalin.graybox.ui.activity.ControlSwitchActivity;
import com.jalvalin.graybox.ui.activity.DesktopShortcutActivity;
import com.jalvalin.graybox.ui.activity.InstallPackageActivity;
import com.jalvalin.graybox.ui.activity.RestrictionActivity;
import com.jalvalin.graybox.ui.activity.SettingsPropsActivity;
import com.jalvalin.graybox.ui.activity.TerminalActivity;
import com.jalvalin.graybox.ui.activity.VipSettingsActivity;
import com.jalvalin.graybox.ui.activity.WifiPolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VipJobsTest {

    /**
     * Expected title of the licence dialog.
     */
    private static final String LICENCE = "注册";

    private MainApp app;

    @Before
    public void setUp() {
        app = Fresh.app();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog is cast to the appcompat AlertDialog, so a framework dialog shown last
     * would fail the cast.
     */
    private static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The licence dialog is showing; "暂不" closes it. */
    private static void refuseLicence() {
        assertTrue(dialog().isShowing());
        assertEquals(LICENCE, title());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /**
     * Idles first so that a fragment added by a pending transaction is attached before it is
     * looked up by container id.
     */
    private static PreferenceFragment fragment(Activity a, int container) {
        idle();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(container);
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees only starts made
     * since the previous call; null when nothing was started.
     */
    private static String started(Activity a) {
        android.content.Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Only laid-out positions have a view holder; position 0 is laid out once the screen is set
     * up.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // ---- job 10: control mode ----

    @Test
    public void controlModeSwitchIsRefusedWithoutLicence() {
        Activity a = Robolectric.buildActivity(ControlSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a, R.id.mSettingsLayout);
        // With no switches added, the summary says that none are added.
        assertEquals("未添加接口", Fresh.pref(f, R.string.key_control_mode_switch).getSummary().toString());

        Fresh.click(f, R.string.key_control_mode);
        refuseLicence();
        // After refusal the toggle, Config.controlMode and the stored preference are all still
        // off.
        assertFalse(((TwoStatePreference) Fresh.pref(f, R.string.key_control_mode)).isChecked());
        assertFalse(Config.controlMode);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(a.getString(R.string.key_control_mode), false));

        // The switch and function entries are plain links and open their screens without a
        // licence.
        Fresh.click(f, R.string.key_control_mode_switch);
        assertEquals(ControlSwitchActivity.class.getName(), started(a));
        Fresh.click(f, R.string.key_control_mode_funs);
        assertEquals(ControlFunActivity.class.getName(), started(a));
    }

    @Test
    public void controlModePicksAreCountedOnceAfterShortcutStarts() {
        Fresh.deviceOwnerWithId(app);
        // Two switches are stored before enter_control runs twice; the summary still counts 2, so
        // running the shortcut again adds nothing.
        app.getSharedPreferences("policy", Context.MODE_PRIVATE).edit()
                .putString("control_mode_switches", "no_camera,no_fun").commit();
        Intent enter = new Intent(Intent.ACTION_VIEW).setClassName(app, DesktopShortcutActivity.class.getName())
                .putExtra("command", "enter_control");
        Robolectric.buildActivity(DesktopShortcutActivity.class, enter).setup();
        Robolectric.buildActivity(DesktopShortcutActivity.class, enter).setup();
        Activity a = Robolectric.buildActivity(ControlSettingsActivity.class).setup().get();
        assertEquals("共添加 2 个接口",
                Fresh.pref(fragment(a, R.id.mSettingsLayout), R.string.key_control_mode_switch).getSummary().toString());
    }

    @Test
    public void controlSwitchAndFunPicksAreRefusedWithoutLicence() {
        Fresh.deviceOwner(app);
        ControlSwitchActivity switches = Robolectric.buildActivity(ControlSwitchActivity.class).setup().get();
        // Tapping the pick button asks for a licence; after refusal no switch is stored.
        switches.findViewById(R.id.mPickButton).performClick();
        idle();
        refuseLicence();
        assertTrue(SafeManager.getInstance().getControlModeSwitches().isEmpty());

        GrayBoxManager.setWorkingMode(1);
        // The singleton is rebuilt after the mode change so that the function screen opens in the
        // new mode instead of closing.
        SafeManager.updateInstance();
        ControlFunActivity funs = Robolectric.buildActivity(ControlFunActivity.class).setup().get();
        RecyclerView list = funs.findViewById(R.id.mListView);
        row(list, 0).performClick();
        idle();
        refuseLicence();
        assertTrue(SafeManager.getInstance().getControlModeFuns().isEmpty());
    }

    @Test
    public void switchPickerWithoutASelectionListPicksTheTappedSwitch() {
        Fresh.deviceOwner(app);
        ControlSwitchActivity switches = Robolectric.buildActivity(ControlSwitchActivity.class).setup().get();
        SwitchPickerDialog picker = new SwitchPickerDialog(switches);
        picker.setSafeSwitches(SafeManager.getSwitches());
        List<SafeSwitch> picked = new ArrayList<>();
        // The listener adds every reported switch to picked, so the assertion sees exactly what
        // the picker reported.
        picker.setOnSwitchPickListener(picked::addAll);
        picker.show();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        idle();
        // With no selection list set, tapping row 0 reports just that switch.
        row(popup.getContentView().findViewById(R.id.mListView), 0).performClick();
        popup.dismiss();
        assertEquals(Arrays.asList(SafeManager.getSwitches().get(0)), picked);
    }

    @Test
    public void controlScreensCloseWithoutTheModeTheyNeed() {
        ControlSwitchActivity switches = Robolectric.buildActivity(ControlSwitchActivity.class).setup().get();
        // With no working mode chosen, each control screen shows a message naming the mode it
        // needs and finishes once the positive button is pressed.
        assertEquals("该模式不支持，请切换并开启【设备管理员】或【Root】模式", message());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(switches.isFinishing());

        ControlFunActivity funs = Robolectric.buildActivity(ControlFunActivity.class).setup().get();
        assertEquals("该模式不支持，请切换并开启【Shell】模式", message());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(funs.isFinishing());
    }

    // ---- job 11: VIP settings ----

    @Test
    public void vipSettingsShowTheLicenceAndRefuseEveryChange() {
        Activity a = Robolectric.buildActivity(VipSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a, R.id.mVipSettingsLayout);
        // The licence dialog opens as soon as the page is shown, so it is refused before anything
        // is clicked.
        refuseLicence();
        PackageManager pm = app.getPackageManager();
        ComponentName installer = new ComponentName(app, InstallPackageActivity.class);

        Fresh.click(f, R.string.key_installer_enabled);
        refuseLicence();
        assertFalse(((TwoStatePreference) Fresh.pref(f, R.string.key_installer_enabled)).isChecked());
        // The refused installer toggle leaves InstallPackageActivity in its default enabled state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(installer));

        Fresh.click(f, R.string.key_disallow_delete_apps);
        refuseLicence();
        assertFalse(((TwoStatePreference) Fresh.pref(f, R.string.key_disallow_delete_apps)).isChecked());

        Fresh.click(f, R.string.key_home_alpha);
        refuseLicence();
        // Refusing the home alpha entry keeps the page open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void vipSettingsLinksOpenTheirScreens() {
        Activity a = Robolectric.buildActivity(VipSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a, R.id.mVipSettingsLayout);
        refuseLicence();

        // The first three links open without a licence or any working mode.
        Fresh.click(f, R.string.key_restriction);
        assertEquals(RestrictionActivity.class.getName(), started(a));
        Fresh.click(f, R.string.key_settings_props);
        assertEquals(SettingsPropsActivity.class.getName(), started(a));
        Fresh.click(f, R.string.key_terminal);
        assertEquals(TerminalActivity.class.getName(), started(a));

        // The Wi-Fi policy link needs device-owner mode: before it, only a message shows and
        // nothing starts.
        Fresh.click(f, R.string.key_wifi_policy);
        assertEquals("该模式不支持，请切换并开启【设备管理员】模式", message());
        assertNull(started(a));
        Fresh.deviceOwner(app);
        Fresh.click(f, R.string.key_wifi_policy);
        assertEquals(WifiPolicyActivity.class.getName(), started(a));
    }

    @Test
    public void homeAlphaDragPreviewsAndMakesTheHomeTransparentButStoresNoAlpha() {
        Config.homeWindowTransparent = false;
        VipSettingsActivity a = Robolectric.buildActivity(VipSettingsActivity.class).setup().get();
        PreferenceFragment f = fragment(a, R.id.mVipSettingsLayout);
        refuseLicence();
        ListView list = f.getView().findViewById(android.R.id.list);
        SeekBar bar = find(list, SeekBar.class);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();

        // Starting a drag previews by setting the window alpha to 0; stopping it restores 1.
        drag.onStartTrackingTouch(bar);
        assertEquals(0f, a.getWindow().getAttributes().alpha, 0f);
        bar.setProgress(20);
        drag.onStopTrackingTouch(bar);

        assertEquals(1f, a.getWindow().getAttributes().alpha, 0f);
        // The default -1 comes back, so the drag stored no alpha value, yet it turned on home
        // window transparency in both Config and the default preferences.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(a.getString(R.string.key_home_alpha), -1));
        assertTrue(Config.homeWindowTransparent);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(a.getString(R.string.key_home_window_transparent), false));
    }

    /**
     * Depth-first search that returns the first view of the type, v itself included, or null when
     * none is found.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- job 16: restrictions ----

    @Test
    public void restrictionTapIsRefusedWithoutLicence() {
        Fresh.deviceOwner(app);
        RestrictionActivity a = Robolectric.buildActivity(RestrictionActivity.class).setup().get();
        // The licence dialog also opens with this screen and is refused before the list is used.
        refuseLicence();
        RecyclerView list = a.findViewById(R.id.mListView);
        // The list shows one switch fewer than makeSafeSwitches builds.
        assertEquals(SafeManager.makeSafeSwitches().size() - 1, list.getAdapter().getItemCount());

        row(list, 0).performClick();
        idle();
        refuseLicence();
        // The refused tap leaves no user restriction set.
        assertTrue(app.getSystemService(UserManager.class).getUserRestrictions().isEmpty());
    }

    // ---- job 17: Wi-Fi SSID policy ----

    @Test
    public void wifiPolicyClosesWhenTheLicenceDialogIsDismissed() {
        Fresh.deviceOwner(app);
        WifiPolicyActivity a = Robolectric.buildActivity(WifiPolicyActivity.class).setup().get();
        // The screen shows its mode label and stays open until the licence dialog is refused, then
        // finishes.
        assertEquals("禁止访问SSID", ((TextView) a.findViewById(R.id.tv_mode)).getText().toString());
        assertFalse(a.isFinishing());
        refuseLicence();
        assertTrue(a.isFinishing());
    }

    // ---- job 18: settings props ----

    private static RecyclerView page(SettingsPropsActivity a, int index) {
        // Selects the page and idles so its fragment exists; instantiateItem then hands back that
        // fragment, as FragmentPagerAdapter reuses a fragment already added for the position.
        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.mViewPager);
        pager.setCurrentItem(index);
        idle();
        return ((androidx.fragment.app.Fragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter())
                .instantiateItem(pager, index)).getView().findViewById(R.id.mPropsView);
    }

    /**
     * Reads the name column of the rows currently laid out, one per line; rows outside the visible
     * area are not included.
     */
    private static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText()).append('\n');
        }
        return sb.toString();
    }

    /** Robolectric keeps Settings in shadows and has no "settings" provider to list them: this one serves the tables. */
    public static class SettingsTables extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "value"});
            // The first path segment picks the table: "system" gets two rows, "secure" one, and
            // any other table, such as the third page's, two rows including graybox_mode; inserts,
            // deletes and updates do nothing.
            String table = uri.getPathSegments().get(0);
            if (table.equals("system")) {
                cursor.addRow(new Object[]{1, "screen_brightness", "102"});
                cursor.addRow(new Object[]{2, "Alarm_alert", "x"});
            } else if (table.equals("secure")) {
                cursor.addRow(new Object[]{1, "android_id", "abc"});
            } else {
                cursor.addRow(new Object[]{1, "graybox_mode", "1"});
                cursor.addRow(new Object[]{2, "adb_enabled", "0"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void settingsPropsListTheThreeTablesWithoutGrayBoxKeys() {
        // The provider is registered under the "settings" authority before the activity opens, so
        // its queries reach SettingsTables.
        Robolectric.buildContentProvider(SettingsTables.class).create("settings");
        SettingsPropsActivity a = Robolectric.buildActivity(SettingsPropsActivity.class).setup().get();
        idle();

        // System rows come back reordered by name, "Alarm_alert" before "screen_brightness"; the
        // third table loses graybox_mode, so only adb_enabled shows.
        assertEquals("Alarm_alert=x\nscreen_brightness=102\n", rows(page(a, 0)));
        assertEquals("android_id=abc\n", rows(page(a, 1)));
        assertEquals("adb_enabled=0\n", rows(page(a, 2)));
    }

    /**
     * Opens the menu button, searches every window for a ListView holding an item with the given
     * title, and clicks the first match; the test fails if no window has it.
     */
    private static void menu(Activity a, String item) {
        a.findViewById(R.id.mMenuButton).performClick();
        idle();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        for (View root : wm.getViews()) {
            ListView list = find(root, ListView.class);
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (item.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                    list.performItemClick(null, i, 0);
                    idle();
                    return;
                }
            }
        }
        fail("no menu item " + item);
    }

    @Test
    public void settingsPropsAddAndEditAreRefusedWithoutLicence() {
        Robolectric.buildContentProvider(SettingsTables.class).create("settings");
        GrayBoxManager.setWorkingMode(1);
        SafeManager.updateInstance();
        SettingsPropsActivity a = Robolectric.buildActivity(SettingsPropsActivity.class).setup().get();
        idle();

        // Both adding through the menu and tapping a row ask for a licence.
        menu(a, "添加");
        refuseLicence();
        RecyclerView system = page(a, 0);
        row(system, 0).performClick();
        idle();
        refuseLicence();
    }

    @Test
    public void settingsPropsFontIsPickedAndKept() {
        SettingsPropsActivity a = Robolectric.buildActivity(SettingsPropsActivity.class).setup().get();
        idle();

        menu(a, "字体");
        // Picking the serif button stores the font name in Config and under settingsPropsFontName
        // in the default preferences, and closes the dialog.
        dialog().findViewById(R.id.rb_font_serif).performClick();
        idle();

        assertEquals("serif", Config.settingsPropsFontName);
        assertEquals("serif", PreferenceManager.getDefaultSharedPreferences(app).getString("settingsPropsFontName", null));
        assertFalse(dialog().isShowing());
    }
}
