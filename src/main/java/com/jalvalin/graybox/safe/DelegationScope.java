package com.jalvalin.graybox.safe;

/**
 * Holds a delegation's name and scope strings; enabled starts false.
 */
public class DelegationScope {
    public boolean enabled;
    public String name;
    public String scope;

    public DelegationScope(String name, String scope) {
        this.name = name;
        this.scope = scope;
    }
}
