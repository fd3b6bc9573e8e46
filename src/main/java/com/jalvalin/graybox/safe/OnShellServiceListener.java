/*
 * Callback reporting whether a SafeManager's shell setup succeeded.
 */
package com.jalvalin.graybox.safe;

public interface OnShellServiceListener {
	void onShellInitialize(SafeManager safeManager, boolean success);
}
