/*
 * Robolectric tests for the in-app terminal and the shell back ends: the TerminalActivity console
 * and its settings dialog, the ADB shell server and client, and the Shizuku user service. Terminal
 * tests type into ConsoleView with key events and then poll for the next prompt, because commands
 * run off the main thread. Back-end tests pick a working mode with GrayBoxManager.setWorkingMode
 * and call SafeManager.updateInstance before SafeManager.getInstance, which then returns
 * ShizukuManager for mode 2 and AdbShellManager for mode 3. Effects outside the app are read from
 * files under the folder named by GRAYBOX_STUB_STATE.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ShellCmd;
import com.jalvalin.graybox.safe.AdbShellClient;
import com.jalvalin.graybox.safe.AdbShellHelper;
import com.jalvalin.graybox.safe.AdbShellManager;
import com.jalvalin.graybox.safe.AppShellEntry;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.safe.ShizukuManager;
import com.jalvalin.graybox.ui.ConsoleSettingsDialog;
import com.jalvalin.graybox.ui.activity.TerminalActivity;
import com.jalvalin.graybox.widget.ConsoleView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rikka.shizuku.Shizuku;
import stubs.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Folder where the shell side writes settings and package state, read by state() and
     * seedPackage(); if the variable is unset, new File(null) throws and the class fails to load.
     */
    private static final File STATE = new File(System.getenv("GRAYBOX_STUB_STATE"));
    private static final String PKG = "com.example.boxed";
    /**
     * Port of the ADB shell server, kept in a static field so the server thread starts only once
     * while the class is loaded; 0 means not started.
     */
    private static int serverPort;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainApp app;

    @Before
    public void setUp() {
        app = Fresh.app();
    }

    @Test
    public void terminalRunsCommandsInItsDirWithHistoryClearThemeAndExport() throws Exception {
        File dir = tmp.newFolder("Work");
        new File(dir, "marker.txt").createNewFile();
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        ConsoleView console = activity.findViewById(R.id.mConsoleView);

        // Each enter waits for the next prompt, so one command's output is in the view before the
        // next is typed.
        enter(console, "echo Hello");
        enter(console, "cd " + dir.getPath());
        enter(console, "ls");
        String text = console.getText().toString();
        assertTrue(text, text.contains("echo Hello\n\nHello\n"));
        // The prompt is the current folder followed by >, and a command's output sits between
        // blank lines.
        assertTrue(text, text.endsWith(dir.getPath() + ">ls\n\nmarker.txt\n\n" + dir.getPath() + ">"));

        // Two up presses step back through history to the cd line; one down press moves forward to
        // ls.
        key(console, KeyEvent.KEYCODE_DPAD_UP);
        key(console, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(console.getText().toString().endsWith(">cd " + dir.getPath()));
        key(console, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(console.getText().toString().endsWith(">ls"));
        // Deletes the recalled text after the locked part, so only clear is typed.
        console.getEditableText().delete(console.getLockSize(), console.length());
        enter(console, "clear");
        // clear leaves just the prompt.
        assertEquals(dir.getPath() + ">", console.getText().toString());

        // The settings dialog closes after one pick, so it is opened again for the size pick.
        activity.findViewById(R.id.mSettingsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_dark).performClick();
        activity.findViewById(R.id.mSettingsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_size_large).performClick();
        View scroll = activity.findViewById(R.id.mScrollView);
        assertEquals(Color.parseColor("#0C0C0C"), ((ColorDrawable) scroll.getBackground()).getColor());
        // The dark theme is stored as 1 and the large size as 16 in the default preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1, prefs.getInt("console_theme", 0));
        assertEquals(16, prefs.getInt("console_font_size", 0));

        // The export dialog's positive button copies the console text to the clipboard.
        activity.findViewById(R.id.mExportButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(dir.getPath() + ">", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Job 14: the settings dialog shows the current theme and size without reporting them as picks. */
    @Test
    public void terminalSettingsReportOnlyTheUsersPick() {
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        List<Integer> picks = new ArrayList<>();
        // setTheme and setFontSize preselect buttons before and without firing the listener; the
        // list stays empty until a real click, which also dismisses the dialog.
        new ConsoleSettingsDialog(activity).setTheme(1).setFontSize(14)
                .setOnCheckedChangeListener((group, id) -> picks.add(id)).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_size_normal)).isChecked());
        assertTrue(picks.isEmpty());
        dialog.findViewById(R.id.rb_size_small).performClick();
        assertEquals(Arrays.asList(R.id.rb_size_small), picks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void terminalRunsACommandWithoutBlockingTheMainThread() throws Exception {
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        ConsoleView console = activity.findViewById(R.id.mConsoleView);

        // Right after enter the console still ends with the typed line, so the command is not
        // running on the main thread; the prompt comes once sleep ends.
        console.append("sleep 1");
        key(console, KeyEvent.KEYCODE_ENTER);
        assertTrue(console.getText().toString().endsWith(">sleep 1"));
        waitForPrompt(console);
        assertEquals(">sleep 1\n\n>", console.getText().toString());
    }

    @Test
    public void terminalCdHandlesParentPreviousRootAndMissingDirs() throws Exception {
        File dir = tmp.newFolder("Top", "Sub");
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        ConsoleView console = activity.findViewById(R.id.mConsoleView);

        // An absolute cd to the parent, then a relative cd into Sub.
        enter(console, "cd " + dir.getParent());
        enter(console, "cd Sub");
        assertTrue(console.getText().toString().endsWith("\n" + dir.getPath() + ">"));
        enter(console, "cd ..");
        assertTrue(console.getText().toString().endsWith("\n" + dir.getParent() + ">"));
        // cd - returns to the folder before the last change.
        enter(console, "cd -");
        assertTrue(console.getText().toString().endsWith("\n" + dir.getPath() + ">"));
        // A missing folder prints an error and keeps the current folder.
        enter(console, "cd Missing");
        assertTrue(console.getText().toString().endsWith(">cd Missing: No such file or directory\n" + dir.getPath() + ">"));
        // The root is shown as an empty name before >.
        enter(console, "cd /");
        assertTrue(console.getText().toString().endsWith("\n>"));
    }

    @Test
    public void adbShellServerAnswersTheClientAndRunsAdbModeCommands() throws Exception {
        startAdbShellServer();
        AdbShellClient client = AdbShellClient.getInstance();
        // A command made from code 201 is answered with status 202; execShell gives the output
        // lines joined by newlines, without a trailing one.
        assertEquals(202, client.sendAsCmd(ShellCmd.makeCode(201)).status);
        assertEquals("a b\nc", client.execShell("echo 'a b'; echo c"));

        // Mode 3 yields AdbShellManager, which sees the running server; enabling the shortcut
        // writes the two accessibility-shortcut secure settings, read back from the state folder.
        GrayBoxManager.setWorkingMode(3);
        SafeManager.updateInstance();
        SafeManager manager = SafeManager.getInstance();
        assertTrue(manager instanceof AdbShellManager);
        assertTrue(AdbShellManager.isServerRunning());
        manager.setShortcutEnabled(true);
        assertEquals("1", state("settings/secure/accessibility_shortcut_enabled"));
        assertEquals(app.getPackageName() + "/com.jalvalin.graybox.safe.ShortcutAccessibilityService",
                state("settings/secure/accessibility_shortcut_target_service"));
    }

    @Test
    public void adbShellServerGivesNoAnswerToBadOrUnknownLines() throws Exception {
        startAdbShellServer();
        AdbShellClient client = AdbShellClient.getInstance();
        // A heartbeat succeeds, a line that is not JSON gets an empty answer and unknown code 300
        // gets null, yet the same client still gets 202 for code 201 afterwards.
        assertTrue(client.sendHeart());
        assertEquals("", client.sendRaw("{not json"));
        assertNull(client.sendAsCmd(ShellCmd.makeCode(300)));
        assertEquals(202, client.sendAsCmd(ShellCmd.makeCode(201)).status);
    }

    @Test
    public void adbModeWithoutServerGivesNullAndFalse() throws Exception {
        int port;
        // Binds port 0 to get a free local port and closes it at once, so nothing is listening
        // there when the manager connects.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        Settings.Global.putInt(app.getContentResolver(), "graybox_server_port", port);
        GrayBoxManager.setWorkingMode(3);
        SafeManager.updateInstance();
        AdbShellManager manager = (AdbShellManager) SafeManager.getInstance();

        assertNull(manager.exec("echo hi"));
        assertFalse(manager.execBool("echo hi"));
        assertFalse(AdbShellManager.isServerRunning());
        assertFalse(AdbShellClient.getInstance().sendHeart());
    }

    @Test
    public void shizukuModeRunsCommandsThroughTheUserService() throws Exception {
        // Removes any disabled marker left in the package folder, so its creation below can be
        // checked.
        File pkgDir = seedPackage();
        ShizukuServer.install();
        GrayBoxManager.setWorkingMode(2);
        SafeManager.updateInstance();
        ShizukuManager manager = (ShizukuManager) SafeManager.getInstance();
        AtomicReference<Boolean> bound = new AtomicReference<>();
        // The listener records whether binding the user service worked; idling the looper delivers
        // that callback.
        manager.setOnShellServiceListener((m, ok) -> bound.set(ok));
        manager.initShellService(app);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertEquals(Boolean.TRUE, bound.get());
            // Hiding the package creates the disabled marker in its folder.
            manager.hidePackage(PKG, true);
            assertTrue(new File(pkgDir, "disabled").exists());
            assertTrue(manager.exec("pm list packages").contains("package:" + PKG));
        } finally {
            // Released in finally so a failed assert does not leave the service bound for later
            // tests.
            manager.releaseManager();
        }
    }

    /** Jobs 14 and 25: a command run in a folder that prints more than a pipe holds still answers with all of it. */
    @Test
    public void largeOutputInAFolderComesBackWhole() throws Exception {
        String dir = tmp.newFolder("Big").getPath();
        // seq 30000 prints far more than a pipe buffer holds; getting it whole within 30 seconds
        // shows the output is not stalled on a full pipe.
        assertTrue(within(() -> AdbShellHelper.exec("seq 30000", dir)).endsWith("\n29999\n30000"));

        ShizukuServer.install();
        GrayBoxManager.setWorkingMode(2);
        SafeManager.updateInstance();
        ShizukuManager manager = (ShizukuManager) SafeManager.getInstance();
        manager.initShellService(app);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(within(() -> manager.exec("seq 30000", dir)).endsWith("\n29999\n30000"));
        } finally {
            manager.releaseManager();
        }
    }

    /** Job 5 in ADB mode as device owner: an unhide the policy manager refuses is read back from the hidden state. */
    @Test
    public void adbModeUnhideRefusedByThePolicyManagerReportsFailure() {
        DevicePolicyManager dpm = Fresh.deviceOwner(app);
        BoxDevice.install(app, PKG, true);
        // ORs 1 into the package's privateFlags, and the policy manager is told to refuse
        // hidden-state changes for PKG, so the unhide below must report false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo.privateFlags |= 1;
        shadowOf(dpm).failSetApplicationHiddenFor(Collections.singleton(PKG));
        GrayBoxManager.setWorkingMode(3);
        SafeManager.updateInstance();
        assertTrue(SafeManager.getInstance() instanceof AdbShellManager);
        assertFalse(SafeManager.getInstance().hidePackage(PKG, false));
    }

    @Test
    public void shizukuStoppingLeavesExecNullAndRebindFails() {
        ShizukuServer.install();
        GrayBoxManager.setWorkingMode(2);
        SafeManager.updateInstance();
        ShizukuManager manager = (ShizukuManager) SafeManager.getInstance();
        // Before the user service is bound, exec gives null.
        assertNull(manager.exec("echo hi"));
        AtomicReference<Boolean> bound = new AtomicReference<>();
        manager.setOnShellServiceListener((m, ok) -> bound.set(ok));
        manager.initShellService(app);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertEquals("hi", manager.exec("echo hi"));
            // A null binder from Shizuku drops the service: after idling, exec gives null again
            // and a new initShellService reports false to the listener.
            Shizuku.onBinderReceived(null, app.getPackageName());
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(manager.exec("echo hi"));
            manager.initShellService(app);
            assertEquals(Boolean.FALSE, bound.get());
        } finally {
            manager.releaseManager();
        }
    }

    /**
     * Types the line after the prompt, presses enter and waits for the next prompt.
     */
    private static void enter(ConsoleView console, String line) throws InterruptedException {
        console.append(line);
        key(console, KeyEvent.KEYCODE_ENTER);
        waitForPrompt(console);
    }

    /** Commands run off the main thread; their output comes with the next prompt. */
    private static void waitForPrompt(ConsoleView console) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so output
        // posted from the worker thread is shown; on timeout it just returns and the caller's
        // asserts fail.
        for (int i = 0; i < 500 && !console.getText().toString().endsWith(">"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void key(ConsoleView console, int code) {
        // Sends both a down and an up event, as one key press does.
        console.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        console.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The call's answer, run on a thread of its own so that a hang fails the test instead of stopping the run. */
    private static String within(Callable<String> call) throws Exception {
        // The daemon thread cannot keep the JVM alive if the call hangs; task.get throws
        // TimeoutException after 30 seconds.
        FutureTask<String> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Reads a file under STATE as UTF-8 with surrounding whitespace such as the final newline
     * trimmed; a missing file throws.
     */
    private static String state(String path) throws Exception {
        return new String(Files.readAllBytes(new File(STATE, path).toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * Makes the package folder and deletes any disabled marker from an earlier run.
     */
    private static File seedPackage() {
        File dir = new File(STATE, "packages/" + PKG);
        new File(dir, "disabled").delete();
        dir.mkdirs();
        return dir;
    }

    /**
     * The server publishes its port with the settings stand-in, as on a device; the test hands it to the
     * app's Settings.Global, which a device's settings command would write.
     */
    private void startAdbShellServer() throws Exception {
        // Only the first call starts the server: it deletes the old port file, runs
        // AppShellEntry.main on a daemon thread and polls up to 200 times at 50 ms, ten seconds,
        // until the file has content; if it is still missing or empty, state() or parseInt throws.
        File published = new File(STATE, "settings/global/graybox_server_port");
        if (serverPort == 0) {
            published.delete();
            Thread server = new Thread(() -> AppShellEntry.main(new String[0]));
            server.setDaemon(true);
            server.start();
            for (int i = 0; i < 200 && published.length() == 0; i++) {
                Thread.sleep(50);
            }
            serverPort = Integer.parseInt(state("settings/global/graybox_server_port"));
        }
        // Written on every call, including when the server was already running, so the current
        // test's app can find the port.
        Settings.Global.putInt(app.getContentResolver(), "graybox_server_port", serverPort);
    }
}
