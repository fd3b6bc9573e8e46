package com.jalvalin.graybox.app;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * An installed app as the lists show it. Two Apps are equal when their package names are, so
 * contains, indexOf and remove work across lists holding different objects.
 */
public class App {
    public String packageName;
    public String name;
    public Drawable icon;
    public long updateTime;
    public boolean isSystemApp;
    public boolean isHidden;
    public boolean isSuspended;
    public boolean isDisabled;
    public boolean isFreeze;
    public boolean isLauncher;

    public App() {
    }

    public App(String packageName) {
        this.packageName = packageName;
    }

    public void setFreeze(boolean freeze) {
        isFreeze = freeze;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof App && Objects.equals(packageName, ((App) o).packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(packageName);
    }
}
