/*
 * Part of a plain stand-in for the ad SDK, which no registry serves: the texts of a slider widget.
 */
package com.ironsource.mobilcore;

public enum MCEWidgetTextProperties {
	MAIN_TEXT, SECONDARY_TEXT, BADGE_TEXT
}
