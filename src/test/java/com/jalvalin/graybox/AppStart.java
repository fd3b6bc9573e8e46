/*
 * Boots the app under Robolectric the way a launcher tap would, then follows the activities the
 * app itself starts, up to five hops. It keeps the last activity that did not finish itself as the
 * screen to report. start feeds that activity's window, and any dialog still showing, to
 * printTexts and save. printTexts walks the view tree, and save renders the view to a PNG.
 */
package com.jalvalin.graybox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host here (not a test): Robolectric creates MainApp from the manifest, launches the
 * MAIN/LAUNCHER activity, runs the main looper and starts the activities the app asks for, as a device would.
 * It prints the texts on screen and any dialog, and writes screenshots to target/screen.png (and target/dialog.png).
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        // The loop ends once no further activity was started, or after five hops, so an app that
        // keeps starting activities cannot loop forever.
        for (int i = 0; intent != null && i < 5; i++) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so its views
            // exist before the looper runs.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs posted work first, so a startActivity or finish posted during startup is
            // recorded before the checks below read it.
            ShadowLooper.idleMainLooper();
            // An activity that finished itself, such as a forwarding screen, is passed over. top
            // then keeps the last unfinished one, even one from an earlier hop.
            if (!activity.isFinishing()) top = activity;
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // followed once; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (top == null) return;
        System.out.println("== " + top.getClass().getSimpleName());
        View screen = top.getWindow().getDecorView();
        printTexts(screen);
        save(screen, "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only one still showing is reported.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            View view = dialog.getWindow().getDecorView();
            printTexts(view);
            save(view, "target/dialog.png");
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so blank labels print no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void save(View view, String path) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // gets no screenshot.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist; try-with-resources closes
        // the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
