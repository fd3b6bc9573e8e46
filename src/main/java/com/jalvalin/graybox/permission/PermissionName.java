/*
 * Plain holder pairing a permission name with an integer sort value.
 */
package com.jalvalin.graybox.permission;

public class PermissionName {
    public String name;
    public int sort;
}
