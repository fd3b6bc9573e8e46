/*
 * Mutable holder for a named setting's string value plus a flag marking it changed.
 */
package com.jalvalin.graybox.common;

public class SettingsProp {
    public String name;
    public String value;
    public boolean changed;
    public SettingsProp() {
    }
    public SettingsProp(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
