/*
 * A plain stand-in for the ad SDK's entry point, which no registry serves. There is no ad server:
 * the units given to init are ready at once, its state lives in memory, the offerwall is left with
 * Back as soon as it is shown, and each call logs one line under the tag "MobileCore".
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class MobileCore {

	public enum AD_UNITS { ALL_UNITS, OFFERWALL, SLIDER, STICKEEZ, DIRECT_TO_MARKET }

	public enum LOG_TYPE { PRODUCTION, DEBUG }

	private static final String TAG = "MobileCore";

	private static final EnumSet<AD_UNITS> sReady = EnumSet.noneOf(AD_UNITS.class);
	private static boolean sStickeeShowing;
	private static Slider sSlider = new Slider();

	public static void init(Activity activity, String developerToken, LOG_TYPE logType, AD_UNITS... adUnits) {
		Log.d(TAG, "init | token=" + developerToken + " | logType=" + logType + " | adUnits=" + Arrays.toString(adUnits));
		sReady.clear();
		for (AD_UNITS unit : adUnits) {
			sReady.addAll(unit == AD_UNITS.ALL_UNITS ? EnumSet.allOf(AD_UNITS.class) : EnumSet.of(unit));
		}
		sStickeeShowing = false;
		sSlider = new Slider();
	}

	private static boolean isReady(AD_UNITS unit) {
		return sReady.contains(unit);
	}

	private static void tellWhenReady(AD_UNITS unit, OnReadyListener listener) {
		Log.d(TAG, "set ready listener | unit=" + unit + " | ready=" + isReady(unit));
		if (isReady(unit)) {
			listener.onReady(unit);
		}
	}

	public static void openUrl(Activity activity, String url, boolean internal) {
		Log.d(TAG, "openUrl | url=" + url + " | internal=" + internal);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback) {
		showOfferWall(activity, callback, false);
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback, boolean forceShow) {
		boolean ready = isReady(AD_UNITS.OFFERWALL);
		Log.d(TAG, "showOfferWall | ready=" + ready + " | forceShow=" + forceShow);
		callback.onConfirmation(ready ? CallbackResponse.TYPE.OFFERWALL_BACK : CallbackResponse.TYPE.OFFERWALL_NOT_READY);
	}

	public static void refreshOffers() {
		Log.d(TAG, "refreshOffers | no server to reload from");
	}

	public static boolean isOfferwallReady() {
		return isReady(AD_UNITS.OFFERWALL);
	}

	public static void setOfferwallReadyListener(OnReadyListener listener) {
		tellWhenReady(AD_UNITS.OFFERWALL, listener);
	}

	public static void showStickee(Activity activity) {
		sStickeeShowing = isReady(AD_UNITS.STICKEEZ);
		Log.d(TAG, "showStickee | showing=" + sStickeeShowing);
	}

	public static void hideStickee() {
		Log.d(TAG, "hideStickee");
		sStickeeShowing = false;
	}

	public static boolean isStickeeReady() {
		return isReady(AD_UNITS.STICKEEZ);
	}

	public static boolean isStickeeShowing() {
		return sStickeeShowing;
	}

	public static boolean isStickeeShowingOffers() {
		return false;
	}

	public static void setStickeezReadyListener(OnReadyListener listener) {
		tellWhenReady(AD_UNITS.STICKEEZ, listener);
	}

	public static void directToMarket(Activity activity) {
		Log.d(TAG, "directToMarket | ready=" + isReady(AD_UNITS.DIRECT_TO_MARKET));
	}

	public static boolean isDirectToMarketReady() {
		return isReady(AD_UNITS.DIRECT_TO_MARKET);
	}

	public static void setDirectToMarketReadyListener(OnReadyListener listener) {
		tellWhenReady(AD_UNITS.DIRECT_TO_MARKET, listener);
	}

	public static Slider getSlider() {
		return sSlider;
	}

	/** The slider menu: its open state and its widgets' texts, in memory. */
	public static class Slider {

		private final Map<String, String> mTexts = new HashMap<String, String>();
		private boolean mOpen;

		public void setContentViewWithSlider(Activity activity, int layoutId) {
			Log.d(TAG, "setContentViewWithSlider | layoutId=" + layoutId);
			activity.setContentView(layoutId);
		}

		public void setContentViewWithSlider(Activity activity, int layoutId, int staticJsonId) {
			Log.d(TAG, "setContentViewWithSlider | staticJsonId=" + staticJsonId);
			setContentViewWithSlider(activity, layoutId);
		}

		public void setWidgetTextProperty(String widgetId, MCEWidgetTextProperties property, String text) {
			Log.d(TAG, "setWidgetTextProperty | " + widgetId + "." + property + "=" + text);
			mTexts.put(widgetId + "." + property, text);
		}

		public String getWidgetTextProperty(String widgetId, MCEWidgetTextProperties property) {
			return mTexts.get(widgetId + "." + property);
		}

		public void setWidgetIconResource(String widgetId, int resId) {
			Log.d(TAG, "setWidgetIconResource | " + widgetId + " | resId=" + resId);
		}

		public void openSliderMenu(boolean animate) {
			// The animate flag is ignored here and nothing moves on screen; only the open state
			// read by isSliderMenuOpen changes, whereas the SDK's slider animates the menu when
			// the flag is true.
			setOpen(true);
		}

		public void closeSliderMenu(boolean animate) {
			setOpen(false);
		}

		public void toggleSliderMenu(boolean animate) {
			setOpen(!mOpen);
		}

		private void setOpen(boolean open) {
			mOpen = open;
			Log.d(TAG, "slider menu open=" + open);
		}

		public boolean isSliderMenuOpen() {
			return mOpen;
		}

		public void showWidget(String widgetId) {
			// This only logs: no widget is shown and no state is kept, so isSliderMenuOpen and the
			// stored texts are unaffected, unlike the SDK's slider, which changes which widgets
			// appear in the menu.
			Log.d(TAG, "showWidget | " + widgetId);
		}

		public void hideWidget(String widgetId) {
			Log.d(TAG, "hideWidget | " + widgetId);
		}

		public void setEmphasizedWidget(String widgetId) {
			Log.d(TAG, "setEmphasizedWidget | " + widgetId);
		}
	}
}
