/*
 * Public holder pairing a device id with a long end time.
 */
package com.jalvalin.graybox.safe;

public class SecurityCode {
    public String deviceId;
    public long endTime;
}
