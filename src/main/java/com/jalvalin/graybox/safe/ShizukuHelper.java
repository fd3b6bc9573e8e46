/*
 * Declares an empty class that has no fields or methods.
 */
package com.jalvalin.graybox.safe;

public class ShizukuHelper {
}
