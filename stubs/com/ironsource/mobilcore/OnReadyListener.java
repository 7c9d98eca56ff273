/*
 * Part of a plain stand-in for the ad SDK, which no registry serves: told when an ad unit is ready.
 */
package com.ironsource.mobilcore;

public interface OnReadyListener {

	void onReady(MobileCore.AD_UNITS adUnit);
}
