/*
 * Plain holder for a command's output data and error text.
 */
package com.jalvalin.graybox.safe;

public class CmdResult {
    public String data;
    public String error;
}
