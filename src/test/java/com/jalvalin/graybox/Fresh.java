package com.jalvalin.graybox;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.license.LicenseManager;
import com.jalvalin.graybox.safe.AdbShellClient;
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
