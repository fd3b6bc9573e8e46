/*
 * Holds two string sets, user ids and account apps, without duplicates.
 */
package com.jalvalin.graybox.safe;

import java.util.HashSet;
import java.util.Set;

public class UserAccount {
    public Set<String> userIds = new HashSet<>();
    public Set<String> accountApps = new HashSet<>();
}
