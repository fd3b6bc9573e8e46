package com.jalvalin.graybox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.AdbShellClient;
import com.jalvalin.graybox.safe.DAReceiver;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.KeyguardHelper;
import com.jalvalin.graybox.safe.SafeManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper. Robolectric gives each test a new Application but keeps static fields within one sandbox: this drops
 * the app's singletons and its once-loaded settings, then runs MainApp's start again on the new Application.
 */
public final class Fresh {

    public static MainApp app() {
        clear(Config.class, "mPrefs");
        clear(SafeManager.class, "instance");
        clear(GrayBoxManager.class, "instance");
        clear(KeyguardHelper.class, "instance");
        clear(LicenseManager.class, "instance");
        clear(AdbShellClient.class, "instance");
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    /** The app made device owner and the mode saved as AuthorityActivity saves it. */
    public static DevicePolicyManager deviceOwner(Context app) {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DAReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
        GrayBoxManager.setWorkingMode(0);
        GrayBoxManager.setAdminModeEnabled(true);
        SafeManager.updateInstance();
        return dpm;
    }

    /** The app made device owner, the mode saved, and a device id as InitDeviceActivity makes one. */
    public static void deviceOwnerWithId(Context app) {
        deviceOwner(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        SafeManager.getInstance().saveFalseDeviceId();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Preference> T pref(PreferenceFragment f, int key) {
        return (T) f.findPreference(f.getString(key));
    }

    /** Taps the preference's row in the screen's list, as a finger would. */
    public static void click(PreferenceFragment f, int key) {
        Preference p = pref(f, key);
        ListView list = f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row for " + p.getKey());
    }

    private static void clear(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
