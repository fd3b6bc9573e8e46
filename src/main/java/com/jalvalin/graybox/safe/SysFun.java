/*
 * Names the system switches that turnFun accepts as string keys, and pairs an id with a name.
 */
package com.jalvalin.graybox.safe;

public class SysFun {
	public static final String MOBILE_DATA = "mobile_data";
	public static final String WIFI = "wifi";
	public static final String BLUETOOTH = "bluetooth";
	public static final String NFC = "nfc";
	public static final String SHARE = "share";
	public static final String LOCATION = "location";

	public String id;
	public String name;

	public SysFun(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
