/*
 * Part of a plain stand-in for the ad SDK, which no registry serves: how the offerwall tells its
 * caller how it was left.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {

	enum TYPE {
		OFFERWALL_BACK, OFFERWALL_NO_CONNECTION, OFFERWALL_NOT_READY, OFFERWALL_QUIT,
		OFFERWALL_ALREADY_SHOWING, OFFERWALL_SHOW_ERROR
	}

	void onConfirmation(TYPE responseType);
}
