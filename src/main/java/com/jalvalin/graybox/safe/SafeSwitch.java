/*
 * Data holder for one switch entry: an id, a display name, disabled and extended flags, and an
 * optional summary line. Each constructor sets a subset of these; fields it does not take keep
 * false or null.
 */
package com.jalvalin.graybox.safe;

public class SafeSwitch {
    public String id;
    public String name;
    public boolean disabled;    // 禁用
    public boolean isExtended;
    public String summary;      // 状态提示

    public SafeSwitch(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public SafeSwitch(String id, String name, String summary) {
        this.id = id;
        this.name = name;
        this.summary = summary;
    }

    public SafeSwitch(String id, String name, boolean isExtended) {
        this.id = id;
        this.name = name;
        this.isExtended = isExtended;
    }

    public SafeSwitch(String id, String name, boolean disabled, boolean isExtended) {
        this.id = id;
        this.name = name;
        this.disabled = disabled;
        this.isExtended = isExtended;
    }
}
