/*
 * Holds a list of Wi-Fi SSIDs with a white-mode flag; the list starts null.
 */
package com.jalvalin.graybox.safe;

import java.util.List;

public class WifiSsidRule {
	public boolean isWhiteMode;
	public List<String> ssids;
}
