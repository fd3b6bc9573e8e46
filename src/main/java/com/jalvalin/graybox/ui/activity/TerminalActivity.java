/*
 * Provides an interactive shell console in which the prompt and the typed text share one
 * ConsoleView, and the view's lock size marks where editable input begins. Enter takes the text
 * after that mark and handles clear and cd locally, keeping the working directory in mCurrentDir
 * and the one before it in mLastDir. Any other command runs on a worker thread through either the
 * safe manager or AdbShellHelper, chosen once in initData, and its output is appended on the UI
 * thread before a new prompt. The Up and Down keys walk a command history. A settings dialog
 * switches theme and font size and saves them through Config, and an export dialog copies or
 * shares the whole console text.
 */
package com.jalvalin.graybox.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.jalvalin.graybox.R;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.common.Config;
import com.jalvalin.graybox.safe.AdbShellHelper;
import com.jalvalin.graybox.safe.GrayBoxManager;
import com.jalvalin.graybox.safe.ShizukuManager;
import com.jalvalin.graybox.ui.ConsoleSettingsDialog;
import com.jalvalin.graybox.ui.UIUtils;
import com.jalvalin.graybox.utils.ShellUtils;
import com.jalvalin.graybox.widget.ConsoleScrollView;
import com.jalvalin.graybox.widget.ConsoleView;
import com.jalvalin.graybox.widget.TitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TerminalActivity extends GrayBoxActivity implements View.OnKeyListener {
    /**
     * Null stands for the root directory: the prompt is then just ">" and commands run with a null
     * working directory.
     */
    private File mCurrentDir = null;
    /**
     * The directory before the last cd, which cd - restores. It may be null, meaning root.
     */
    private File mLastDir;
    private List<String> mHistoryCmds;
    /**
     * Browse position in mHistoryCmds. saveCommand sets it to the list size, one past the newest
     * entry, so the first Up press shows the latest command.
     */
    private int mCmdIndex;

    private TitleView mTitleView;
    private ConsoleScrollView mScrollView;
    private ConsoleView mConsoleView;
    /**
     * Set once in initData and read by every command thread afterwards.
     */
    private boolean isShizukuMode;
    /**
     * True while a command thread runs. Enter is ignored until the UI-thread callback clears it.
     */
    private boolean isRunning;

    public TerminalActivity() {
        mHistoryCmds = new ArrayList<String>();
    }

    @Override
    protected boolean onCreated(Bundle savedInstanceState) {
        setContentView(R.layout.activity_terminal);
        return false;
    }

    @Override
    protected void initView() {
        mTitleView = $(R.id.mTitleView);
        mScrollView = $(R.id.mScrollView);
        mConsoleView = $(R.id.mConsoleView);
        $(R.id.mSettingsButton).setOnClickListener(this);
        $(R.id.mExportButton).setOnClickListener(this);
    }

    @Override
    protected void initData(Context context) {
        // Both conditions must hold for the safe manager to be used; otherwise commands go through
        // AdbShellHelper.
        isShizukuMode = (GrayBoxManager.isShizukuMode() && ShizukuManager.isServerRunning());
        if(isShizukuMode) {
        	mTitleView.setText("控制台 - Shizuku");
        } else {
        	mTitleView.setText("控制台");
        }
        mConsoleView.setOnKeyListener(this);
        // The first prompt has no leading newline, so the console starts on its first line.
        addInputStatus(false);
        mConsoleView.requestFocus();
        mScrollView.setOnConsoleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConsoleView.requestFocus();
                mConsoleView.requestFocusFromTouch();
                UIUtils.showInputKeyboard(me, mConsoleView);
            }
        });

        setConsoleTheme(Config.consoleTheme);
        mConsoleView.setTextSize(Config.consoleFontSize);
    }

    /**
     * Appends a prompt, which is the current path plus ">" or just ">" at root, and moves the lock
     * to the end of the text so that edits and the command slice in onKey start after it. For
     * example, in /sdcard the prompt is "/sdcard>" and the lock size becomes the full text length.
     */
    private void addInputStatus(boolean newLine) {
        if (newLine) {
            mConsoleView.append("\n");
        }
        mConsoleView.append(mCurrentDir != null ? mCurrentDir.getAbsolutePath() + ">" : ">");
        mConsoleView.setLockSize(mConsoleView.length());
    }

    private void addInputStatus() {
        addInputStatus(true);
    }

    @Override
    public void viewClick(View view) {
        switch (view.getId()) {
            case R.id.mSettingsButton:
                // Each radio choice is applied at once and followed by Config.saveConsoleSettings,
                // so there is no confirm step.
                new ConsoleSettingsDialog(this).
                        setTheme(Config.consoleTheme).
                        setFontSize(Config.consoleFontSize).
                        setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // theme 0 is light, 1 is dark
                                switch (checkedId) {
                                    case R.id.rb_light:
                                        setConsoleTheme(0);
                                        Config.consoleTheme = 0;
                                        break;
                                    case R.id.rb_dark:
                                        setConsoleTheme(1);
                                        Config.consoleTheme = 1;
                                        break;
                                    case R.id.rb_size_small:
                                        mConsoleView.setTextSize(12.0F);
                                        Config.consoleFontSize = 12;
                                        break;
                                    case R.id.rb_size_normal:
                                        mConsoleView.setTextSize(14.0F);
                                        Config.consoleFontSize = 14;
                                        break;
                                    case R.id.rb_size_large:
                                        mConsoleView.setTextSize(16.0F);
                                        Config.consoleFontSize = 16;
                                        break;
                                }
                                Config.saveConsoleSettings();
                            }
                        }).show();
                break;
            case R.id.mExportButton:
                new AlertDialog.Builder(me)
                        .setTitle("导出")
                        .setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShellUtils.copyToClipboard(me, mConsoleView.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShellUtils.shareText(me, mConsoleView.getText().toString());
                            }
                        })
                        .create().show();
                break;
        }
    }

    /**
     * Theme 0 is light. Any other value, including 1, gives the dark colours.
     */
    private void setConsoleTheme(int theme) {
        if (theme == 0) {
            mScrollView.setBackgroundColor(Color.WHITE);
            mConsoleView.setTextColor(Color.parseColor("#202020"));
        } else {
            mScrollView.setBackgroundColor(Color.parseColor("#0C0C0C"));
            mConsoleView.setTextColor(Color.parseColor("#CCCCCC"));
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Dbg.print(keyCode);
        // Enter is consumed on every action, but only a down press while no command is running
        // does any work.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !isRunning) {
                // Trimming removes trailing blanks, so a prompt followed only by spaces counts as
                // empty input.
                String allTxt = mConsoleView.getText().toString().trim();
                // If nothing follows the prompt, input is unlocked and a new prompt is printed on
                // the next line.
                if (mConsoleView.getLockSize() >= allTxt.length()) {
                    mConsoleView.setLockInput(false);
                    addInputStatus();
                } else {
                    // The command is the text after the prompt. shell keeps the user's case for
                    // execution, while cmd is lowercased only for matching clear and cd.
                    String shell = allTxt.substring(mConsoleView.getLockSize());
                    String cmd = shell.toLowerCase().trim();
                    // Blank commands are not stored in history.
                    if (cmd.length() > 0) {
                        saveCommand(shell.trim());
                    }
                    if (cmd.equals("clear")) {
                        mConsoleView.clear();
                        addInputStatus(false);
                    } else if (cmd.equals("cd")) {
                        // A bare cd returns to root and keeps the old directory for cd -.
                        mLastDir = mCurrentDir;
                        mCurrentDir = null;
                        addInputStatus();
                    } else if (cmd.startsWith("cd ") && cmd.length() > 3) {
                        // The older directory is saved before mLastDir is overwritten, so cd - can
                        // swap back to it.
                        File previousDir = mLastDir;
                        mLastDir = mCurrentDir;
                        // paths are case-sensitive, so take them from the original input
                        String dir = shell.trim().substring(3).trim();
                        if (dir.equals("/")) {
                            mCurrentDir = null;
                        } else if (dir.equals("-")) {
                            mCurrentDir = previousDir;
                        } else if (dir.equals("..")) {
                            // ".." at root stays at root, and a parent equal to "/" becomes null,
                            // so root has a single form. For example, /sdcard goes to "/" and is
                            // stored as null.
                            mCurrentDir = mCurrentDir == null ? null : mCurrentDir.getParentFile();
                            if (mCurrentDir != null && mCurrentDir.getPath().equals("/")) {
                                mCurrentDir = null;
                            }
                        } else {
                            File checkDir;
                            // At root, or when the path starts with "/", the argument is used as
                            // given. Otherwise it is joined to the current path, so /sdcard plus
                            // Download gives /sdcard/Download.
                            if (mCurrentDir == null) {
                                checkDir = new File(dir);
                            } else {
                                if (dir.startsWith("/")) {
                                    checkDir = new File(dir);
                                } else {
                                    checkDir = new File(mCurrentDir.getAbsolutePath() + "/" + dir);
                                }
                            }
                            if (checkDir.isDirectory()) {
                                mCurrentDir = checkDir;
                            } else {
                                // The error text goes on the input line, and mCurrentDir keeps its
                                // old value.
                                mConsoleView.append(": No such file or directory");
                            }
                        }
                        addInputStatus();
                    } else {
                        // exec command off the UI thread; input stays locked until its output is shown
                        mConsoleView.setLockInput(true);
                        isRunning = true;
                        // The working directory is captured now, so the thread uses the directory
                        // that was current when Enter was pressed.
                        final String workDir = mCurrentDir != null ? mCurrentDir.getAbsolutePath() : null;
                        new Thread() {
                            @Override
                            public void run() {
                                String response;
                                if(isShizukuMode) {
                                	response = mSafeManager.exec(shell, workDir);
                                } else {
                                	response = AdbShellHelper.exec(shell, workDir);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isRunning = false;
                                        mConsoleView.setLockInput(false);
                                        // Non-empty output is set off by a blank line and always
                                        // ends with a newline before the next prompt. Null or
                                        // empty output adds a single newline.
                                        if (response != null && response.length() > 0) {
                                            mConsoleView.append("\n\n");
                                            mConsoleView.append(response);
                                            if (!response.endsWith("\n")) {
                                            	mConsoleView.append("\n");
                                            }
                                        } else {
                                            mConsoleView.append("\n");
                                        }
                                        addInputStatus();
                                    }
                                });
                            }
                        }.start();
                    }
                }
            }
            // Returning true keeps the Enter key from inserting its own newline into the console.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up moves toward older entries and stops at index 0. The text after the prompt is
            // replaced with the chosen command.
            if (event.getAction() == KeyEvent.ACTION_DOWN && mHistoryCmds.size() > 0 && mCmdIndex > 0) {
                mCmdIndex--;
                String cmd = mHistoryCmds.get(mCmdIndex);
                mConsoleView.getEditableText().delete(mConsoleView.getLockSize(), mConsoleView.length());
                mConsoleView.append(cmd);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down stops at the newest entry. For example, with history [a, b] and index 2, Up
            // gives b (1), Up gives a (0), Down gives b (1), and a further Down does nothing
            // because 1 equals size minus 1.
            if (event.getAction() == KeyEvent.ACTION_DOWN && mHistoryCmds.size() > 0 && mCmdIndex < mHistoryCmds.size() - 1) {
                mCmdIndex++;
                String cmd = mHistoryCmds.get(mCmdIndex);
                mConsoleView.getEditableText().delete(mConsoleView.getLockSize(), mConsoleView.length());
                mConsoleView.append(cmd);
            }
            return true;
        }
        // Other keys are left to normal text input.
        return false;
    }

    /**
     * A command equal to the latest entry is not added again, and the browse index then stays
     * where it is. Otherwise the index is reset to one past the end.
     */
    private void saveCommand(String cmd) {
        if (mHistoryCmds.size() > 0 && mHistoryCmds.get(mHistoryCmds.size() - 1).equals(cmd)) {
            return;
        }
        mHistoryCmds.add(cmd);
        mCmdIndex = mHistoryCmds.size();
    }
}
