/*
 * Entry point run by the exported script; starts AdbShellServer.
 */
package com.jalvalin.graybox.safe;

public class AppShellEntry {

    private static AdbShellServer shellServer;

    public static void main(String[] args) {
        new AdbShellServer().start();
    }
}
