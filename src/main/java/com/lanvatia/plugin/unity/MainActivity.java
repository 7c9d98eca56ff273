/*
 * Hosts the Unity player inside an activity layout, starts the MobileCore ad SDK with settings
 * read from resources looked up by name, and bridges between the game and the SDK. Public entry
 * points either post SDK calls to the UI thread and return at once, or use BlockingOnUIRunnable to
 * run a query there, store the answer in a public field and return it after waiting. SDK callbacks
 * and slider broadcasts are forwarded with UnitySendMessage to the game object set by
 * setGameObjectForCallback, and are dropped while none is set. Until a shared-preference flag is
 * cleared, each launch unpacks bundled zip assets into internal storage on a background task,
 * alongside player startup.
 */
package com.lanvatia.plugin.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MCEWidgetTextProperties;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.OnReadyListener;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serves as its own offerwall result callback (CallbackResponse, delivered to onConfirmation) and
 * readiness listener (OnReadyListener, delivered to onReady), so every SDK call below passes this
 * activity.
 */
public class MainActivity extends Activity implements CallbackResponse, OnReadyListener {

	private final String LOG_TAG = "MCUnityPlugin";
	/**
	 * Gates the extra logging in the bridge methods; the log calls in finishInit, the file tasks
	 * and the slider receiver run regardless.
	 */
	private static final boolean DEBUG = true;
	
	/**
	 * Resource names resolved at runtime with getIdentifier against the app package; a missing
	 * resource resolves to id 0.
	 */
	private static final String ACTIVITY_MAIN = "activity_main";
	private static final String LANVATIA_DEVELOPER_TOKEN = "lanvatia_developer_token";
	private static final String LANVATIA_DEBUG = "lanvatia_debug";
	private static final String LANVATIA_WITH_SLIDER = "lanvatia_with_slider";
	private static final String LANVATIA_STATIC_JSON_NAME = "lanvatia_static_json_name";
	private static final String LANVATIA_AD_UNITS = "lanvatia_ad_units";
	
	private static final String SHARED_PREFS = "com.lanvatia.plugin.unity";
	/**
	 * Read with a default of true, so the copy runs on first launch and again on every launch
	 * until CopyFileTask reports success.
	 */
	private static final String SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES = SHARED_PREFS + ".SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";
	
	/**
	 * Asset archive unpacked by installZipFromAssets into the files directory.
	 */
	private static final String ZIPPED_FILE = "lanvatia_assets.zip";
	
	private UnityPlayer mUnityPlayer;
	
	/**
	 * Callback that BlockingOnUIRunnable invokes on the UI thread; implementations write their
	 * result into a field of the activity.
	 */
	public interface BlockingOnUIRunnableListener {
		public void onRunOnUIThread();
	}
	
	/**
	 * Runs a listener on the UI thread while the calling thread blocks until it finishes, so
	 * callers can read what the listener wrote; the wait and notify on the same monitor also make
	 * that write visible to the caller.
	 */
	public class BlockingOnUIRunnable {
		private Activity activity;
		private Runnable uiRunnable;
		private BlockingOnUIRunnableListener listener;
		
		public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
			this.activity = activity;
			this.listener = listener;
			uiRunnable = new Runnable() {
				@Override
				public void run() {
					if (BlockingOnUIRunnable.this.listener != null) {
						BlockingOnUIRunnable.this.listener.onRunOnUIThread();
					}
					// Here this is the anonymous Runnable, the same object startOnUiAndWait waits
					// on; notify must hold that monitor or it throws IllegalMonitorStateException.
					synchronized (this) {
						notify();						
					}
				}
			};
		}
		
		public void startOnUiAndWait() {
			// The monitor is held while posting, so the UI thread cannot enter its notify block
			// until wait releases it, which keeps the notify from arriving before the wait when
			// the caller is on another thread.
			synchronized (uiRunnable) {
				activity.runOnUiThread(uiRunnable);
				try {
					uiRunnable.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait early and the caller then reads whatever the
					// result field held before.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * These strings are the values expected in the lanvatia_ad_units array resource.
	 */
	public static final String ALL_UNITS = MobileCore.AD_UNITS.ALL_UNITS.toString();
	public static final String OFFERWALL = MobileCore.AD_UNITS.OFFERWALL.toString();
	public static final String SLIDER = MobileCore.AD_UNITS.SLIDER.toString();
	public static final String STICKEEZ = MobileCore.AD_UNITS.STICKEEZ.toString();
	public static final String DIRECT_TO_MARKET = MobileCore.AD_UNITS.DIRECT_TO_MARKET.toString();

	/**
	 * Property names accepted by setWidgetTextProperty and getWidgetTextProperty; any other string
	 * is ignored by the setter and yields an empty string from the getter.
	 */
	public static final String WIDGET_PROPERTY_MAIN_TEXT = "MAIN_TEXT";
	public static final String WIDGET_PROPERTY_SECONDARY_TEXT = "SECONDARY_TEXT";
	public static final String WIDGET_PROPERTY_BADGE_TEXT = "BADGE_TEXT";
	
	/**
	 * Null until setGameObjectForCallback is called; every forwarder to Unity checks it and drops
	 * the event while it is null.
	 */
	private String mGameObjectName;
	/**
	 * Written on the UI thread by showOfferwallOnExit, the same thread that reads it in
	 * onBackPressed.
	 */
	private boolean mShowOfferwallOnExit = false;
	/**
	 * Set when a back press opens the offerwall, so the next onConfirmation finishes the activity
	 * instead of forwarding the result.
	 */
	private boolean mIsClosing = false;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, and finishInit sets the
		// content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		boolean needToCopyFallbackFiles = 
				getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).
					getBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, true);
		if (needToCopyFallbackFiles) {
			CopyFileTask fileTask = new CopyFileTask();
			// From Honeycomb on, execute() queues tasks on one serial thread; the thread-pool
			// executor lets the copy run without waiting behind other AsyncTasks.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    fileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	        } else {
	            fileTask.execute();
	        }
		}
		
		// Runs without waiting for the copy task, so player and SDK setup proceed while the assets
		// are still being unpacked.
		finishInit();
	
		// Unregistered in onDestroy; the receiver forwards the callbackId extra of each slider
		// widget broadcast.
		registerReceiver(mSliderReceiver, new IntentFilter("com.ironsource.mcslidermenu.MCWidgetCallbackAction"));
	}
	
	/**
	 * Creates and initializes the Unity player, builds the SDK settings from resources (falling
	 * back to defaults when the optional ones are missing), starts MobileCore, sets the content
	 * view with or without the slider, then inserts the player into the layout.
	 */
	private void finishInit() {
		mUnityPlayer = new UnityPlayer(this);
        // Settings default to a hidden status bar and GLES mode 1 when the keys are absent; the
        // player is initialized without 32-bit colour.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);
        
 		UnityPlayer.currentActivity = this;
        
        Resources resources = getResources();	
    
        String lanvatiaDeveloperToken;
        MobileCore.LOG_TYPE logType = MobileCore.LOG_TYPE.PRODUCTION;
		// Default used when lanvatia_ad_units is missing or has no entries.
		MobileCore.AD_UNITS[] finalMCAdUnits = {MobileCore.AD_UNITS.ALL_UNITS};
		int lanvatiaDeveloperTokenId;
		int contentViewId;
		
		// load developer token from lanvatia_developer_token string resource
		lanvatiaDeveloperTokenId = resources.getIdentifier(LANVATIA_DEVELOPER_TOKEN, "string", getPackageName());
		// The token resource is required: when it is absent getIdentifier returns 0 and getString
		// throws Resources.NotFoundException, which is not caught here and ends onCreate.
		lanvatiaDeveloperToken = getString(lanvatiaDeveloperTokenId);
		// enable debug from lanvatia_debug boolean resource
		try{
			// An absent bool resource gives id 0, and getBoolean(0) throws the NotFoundException
			// caught below, leaving the PRODUCTION log type.
			int lanvatiaDebugId = resources.getIdentifier(LANVATIA_DEBUG, "bool", getPackageName());
			if (resources.getBoolean(lanvatiaDebugId)) {
				logType = MobileCore.LOG_TYPE.DEBUG;
			}
		} catch(Resources.NotFoundException e) {
            Log.d(LOG_TAG, "finishInit | " + LANVATIA_DEBUG +" id was not found, setting log type production");
        }
		// load ad units from lanvatia_ad_units array resource
		 try{
			int mcAdUnitsResourceId = resources.getIdentifier(LANVATIA_AD_UNITS, "array", getPackageName());
			TypedArray mcAdUnitsTypedArray = resources.obtainTypedArray(mcAdUnitsResourceId);
			
			// A missing array makes obtainTypedArray throw the NotFoundException caught below; an
			// empty array skips this block; either way the ALL_UNITS default stays.
			if (mcAdUnitsTypedArray != null && mcAdUnitsTypedArray.length() > 0) {

			    List<MobileCore.AD_UNITS> mcAdUnits = new ArrayList<MobileCore.AD_UNITS>();
			    for (int i = 0; i < mcAdUnitsTypedArray.length(); i++) {
			    	String adUnitString = mcAdUnitsTypedArray.getString(i);
					// Empty entries and unrecognised strings are dropped and duplicates kept; for
					// example {"OFFERWALL", "", "foo", "SLIDER"} yields [OFFERWALL, SLIDER]. If no
					// entry matches, an empty array replaces the default and is passed to init.
					if (TextUtils.isEmpty(adUnitString)) {
						continue;
					}
					if (ALL_UNITS.equals(adUnitString)) {
						mcAdUnits.add(MobileCore.AD_UNITS.ALL_UNITS);
					} else if (OFFERWALL.equals(adUnitString)) {
						mcAdUnits.add(MobileCore.AD_UNITS.OFFERWALL);
					} else if (SLIDER.equals(adUnitString)) {
						mcAdUnits.add(MobileCore.AD_UNITS.SLIDER);
					} else if (STICKEEZ.equals(adUnitString)) {
						mcAdUnits.add(MobileCore.AD_UNITS.STICKEEZ);
					} else if (DIRECT_TO_MARKET.equals(adUnitString)) {
						mcAdUnits.add(MobileCore.AD_UNITS.DIRECT_TO_MARKET);
					}
			    }
			    
			    // Recycling happens only when the array had entries; otherwise the block is
			    // skipped.
			    mcAdUnitsTypedArray.recycle();
			    
			    finalMCAdUnits = new MobileCore.AD_UNITS[mcAdUnits.size()];
			    finalMCAdUnits = mcAdUnits.toArray(finalMCAdUnits);
			}
		}catch (Resources.NotFoundException e){
			Log.d(LOG_TAG, "finishInit | " + LANVATIA_AD_UNITS + " id was not found, setting ALL_UNITS");
		}
		// Logs only whether a token is present, not its value.
		Log.d(LOG_TAG, "finishInit | lanvatiaDeveloperToken set=" + !TextUtils.isEmpty(lanvatiaDeveloperToken));
		Log.d(LOG_TAG, "finishInit | logType=" + logType);
		
		for (int i = 0; i < finalMCAdUnits.length; i++) {
			Log.d(LOG_TAG, "finalMCAdUnits[" + i + "]=" + finalMCAdUnits[i]);
		}
		
		// init mobile core
 		MobileCore.init(this, lanvatiaDeveloperToken, logType, finalMCAdUnits);

 		// Slider stays off unless lanvatia_with_slider exists and is true.
 		boolean withSlider = false;
		// init slider if requested
		try {
			int withSliderId = resources.getIdentifier(LANVATIA_WITH_SLIDER, "bool", getPackageName());
			withSlider = resources.getBoolean(withSliderId);
		} catch (Resources.NotFoundException e) {
			Log.d(LOG_TAG, "finishInit | " + LANVATIA_WITH_SLIDER + " id was not found, won't attach the slider");
		}
		// The activity_main layout must exist and contain a FrameLayout with id "layout" and a
		// LinearLayout with id "linearLayout"; the lookups and casts below depend on both.
		contentViewId = resources.getIdentifier(ACTIVITY_MAIN, "layout", getPackageName());

		if (withSlider) {
			int customSliderJsonId = resources.getIdentifier(LANVATIA_STATIC_JSON_NAME, "raw", getPackageName());
			// The custom slider JSON is an optional raw resource; id 0 means it is absent and the
			// default slider content is used.
			if(customSliderJsonId != 0) {
				MobileCore.getSlider().setContentViewWithSlider(this, contentViewId, customSliderJsonId);
			} else {
				MobileCore.getSlider().setContentViewWithSlider(this, contentViewId);				
			}
		} else {
			this.setContentView(contentViewId);
		}
		
		int id = resources.getIdentifier("layout", "id", getPackageName());
		FrameLayout layout = (FrameLayout) this.findViewById(id);
	    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.MATCH_PARENT);
	  
	    // The player is added after the content view is in place, since the FrameLayout only
	    // exists once the layout is inflated.
	    layout.addView(mUnityPlayer, lp);

	    // bring the linear layout in front of the Unity player
	    int idLinear = resources.getIdentifier("linearLayout", "id", getPackageName());
	    LinearLayout linearLayout = (LinearLayout)findViewById(idLinear);
	    linearLayout.bringToFront();
	}
	
	/**
	 * Posts to the UI thread and returns immediately; the internal flag is passed through to
	 * MobileCore unchanged.
	 */
	public void openUrl(final String url, final boolean internal) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "openUrl(), url=" + url + " | internal=" + internal);
				}
				MobileCore.openUrl(MainActivity.this, url, internal);
			}
		});
	}
	
	/**
	 * Passing this activity as the callback routes the offerwall outcome to onConfirmation, which
	 * relays it to Unity.
	 */
	public void showOfferwall() {

		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "showOfferwall()");
				}
				// show offerwall, and use callback so as to know where player came back
				MobileCore.showOfferWall(MainActivity.this, MainActivity.this);
			}
		});
	}
	
	/**
	 * Same as showOfferwall but forwards forceShow to the SDK overload that takes it.
	 */
	public void showOfferwall(final boolean forceShow) {

		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "showOfferwall(), forceShow=" + forceShow);
				}
				// show offerwall, and use callback so as to know where player came back
				MobileCore.showOfferWall(MainActivity.this, MainActivity.this, forceShow);
			}
		});
	}
	
	/**
	 * Only arms or disarms the back-button behaviour; nothing is shown until the user presses
	 * back.
	 */
	public void showOfferwallOnExit(final boolean show) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "showOfferwallOnExit(), show=" + show);
				}
				mShowOfferwallOnExit = show;
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// When armed, back opens the offerwall instead of closing; mIsClosing then makes the next
		// onConfirmation finish the activity whatever the response type.
		if (mShowOfferwallOnExit) {
			mIsClosing = true;
			MobileCore.showOfferWall(this, this);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Fire-and-forget; nothing is reported back to Unity.
	 */
	public void refreshOffers() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "refreshOffers()");
				}
				MobileCore.refreshOffers();
			}
		});
	}
	
	/**
	 * Result slot written by the UI-thread listener and read after the wait; a field and a method
	 * may share this name in Java.
	 */
	public boolean isOfferwallReady;
	public boolean isOfferwallReady() {
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isOfferwallReady = MobileCore.isOfferwallReady();
			}
		});
		actionRunnable.startOnUiAndWait();
		return isOfferwallReady;
	}
	
	/**
	 * Only OFFERWALL, STICKEEZ and DIRECT_TO_MARKET are forwarded; any other unit reported as
	 * ready is ignored.
	 */
	public void onReady(MobileCore.AD_UNITS ad_unit) {
		if(ad_unit == MobileCore.AD_UNITS.OFFERWALL) {
			onOfferwallReady();
		} else if(ad_unit == MobileCore.AD_UNITS.STICKEEZ) {
			onStickeezReady();
		} else if(ad_unit == MobileCore.AD_UNITS.DIRECT_TO_MARKET) {
			onDirectToMarketReady();
		}
	}
	
	/**
	 * Relays direct-to-market readiness to Unity as OnDirectToMarketReady with an empty argument,
	 * or does nothing while no game object is set.
	 */
	public void onDirectToMarketReady() {
		if (mGameObjectName == null) {
			return;
		}
		
		if (DEBUG) {
			Log.d(LOG_TAG, "onDirectToMarketReady()");			
		}
		UnityPlayer.UnitySendMessage(mGameObjectName, "OnDirectToMarketReady", "");
	}
	
	/**
	 * Registers this activity so offerwall readiness reaches onReady and then onOfferwallReady.
	 */
	public void setOfferwallReadyListener() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "setOfferwallReadyListener()");
				}
				MobileCore.setOfferwallReadyListener(MainActivity.this);
			}
		});
	}
	
	/**
	 * Registers this activity so stickee readiness reaches onReady and then onStickeezReady.
	 */
	public void setStickeezReadyListener() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "setStickeezReadyListener()");
				}
				MobileCore.setStickeezReadyListener(MainActivity.this);
			}
		});
	}
	
	public void onStickeezReady() {
		if (mGameObjectName == null) {
			return;
		}
		
		if (DEBUG) {
			Log.d(LOG_TAG, "onStickeezReady()");			
		}
		// The receiving method on the game object must carry this exact name, lower-case first
		// letter included, unlike the other ready messages.
		UnityPlayer.UnitySendMessage(mGameObjectName, "onStickeezReady", "");
	}
	
	public void onOfferwallReady() {
		if (mGameObjectName == null) {
			return;
		}
		
		if (DEBUG) {
			Log.d(LOG_TAG, "onOfferwallReady()");			
		}
		UnityPlayer.UnitySendMessage(mGameObjectName, "OnOfferwallReady", "");
	}
	
	/**
	 * Plain field write on the calling thread, not posted to the UI thread; until it runs, all
	 * callbacks to Unity are dropped.
	 */
	public void setGameObjectForCallback(String gameObjectName) {
		this.mGameObjectName = gameObjectName;
	}
	
	/**
	 * A pending exit takes precedence over forwarding; otherwise each known response type is sent
	 * to OnConfirmation as its constant name, and any other type is ignored.
	 */
	public void onConfirmation(
			com.ironsource.mobilcore.CallbackResponse.TYPE responseType) {
		if (DEBUG) {
			Log.d(LOG_TAG, "onConfirmation");		
		}
		if (mIsClosing) {
			// mIsClosing is not reset here because the activity is finishing.
			this.finish();
		} else if (mGameObjectName != null) {
			switch (responseType) {
				case OFFERWALL_BACK: {
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_BACK");		
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_BACK");
					break;
				}
				case OFFERWALL_NO_CONNECTION: {
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_NO_CONNECTION");		
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NO_CONNECTION");
					break;
				}
				case OFFERWALL_NOT_READY: {
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_NOT_READY");		
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_NOT_READY");
					break;
				}
				case OFFERWALL_QUIT: {
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_QUIT");		
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_QUIT");
					break;
				}
				case OFFERWALL_ALREADY_SHOWING: {
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_ALREADY_SHOWING");		
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_ALREADY_SHOWING");
					break;
				}
				case OFFERWALL_SHOW_ERROR: {
					if (DEBUG) {
						Log.d(LOG_TAG, "onConfirmation, OFFERWALL_SHOW_ERROR");		
					}
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnConfirmation", "OFFERWALL_SHOW_ERROR");
					break;
				}
				default:
					break;
			}
		}

	}
	/**
	 * Unpacks the bundled archives off the UI thread; the flag is cleared only when both steps
	 * succeed, so any failure repeats the whole copy on the next launch.
	 */
	class CopyFileTask extends AsyncTask<Void, Void, Void> {
		boolean isSuccessful = false;
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// The boolean result is not checked; a failure here throws, which skips the
				// preloader step and leaves isSuccessful false.
				MainActivity.this.installZipFromAssets(ZIPPED_FILE, getFilesDir(), null);
				// True only if both steps finish without an IOException and the preloader unpacked.
				isSuccessful = MainActivity.this.loadAndStorePreloaderZip("preloader.zip");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isSuccessful) {
				// onPostExecute runs on the UI thread; commit writes the preference synchronously.
				getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES, false).commit();		
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Extracts every entry into a flat directory: only the last path segment is kept, and names
	 * starting with "offerwall" go into an offerwall_assets subfolder. For example
	 * "img/offerwall_bg.png" lands in files/offerwall_assets/offerwall_bg.png and "img/a.png" in
	 * files/a.png. It returns true or throws; it never returns false.
	 */
	private boolean installZipFromAssets(String sourceFilename, File destinationFilesDir,
			File exceptionFile) throws IOException, FileNotFoundException
			{
		boolean success;

		ZipInputStream cin = new ZipInputStream(getAssets().open(sourceFilename));
		ZipEntry ze = null;

		try {
			while ((ze = cin.getNextEntry()) != null)
			{
				// Wrapping the entry name in a File and calling getName strips its directories, so
				// "a/b/c.png" becomes "c.png".
				File helperFile = new File(ze.getName());
				String filename = helperFile.getName();
			
				File destinationDir = destinationFilesDir;
			
				if(filename.startsWith("offerwall")) {
					Log.d(LOG_TAG, "FileTask | installZipFromAssets | filename.startsWith(\"offerwall\")");
					destinationDir = new File(destinationFilesDir, "offerwall_assets");
					destinationDir.mkdirs();
				}
				File destinationFile = new File(destinationDir, filename);
			
				Log.d(LOG_TAG, "FileTask | installZipFromAssets | destinationDir=" + destinationDir + " | filename=" + filename);
				// Directory entries create a folder named only by their last segment under the
				// chosen destination.
				if (ze.isDirectory())
				{   
					destinationFile.mkdirs();
				}
				else
				{
					FileOutputStream fout = new FileOutputStream(destinationFile);
					BufferedOutputStream bufferedout = new BufferedOutputStream(fout, 8192);
					try {
						byte data[] = new byte[8192];
						int count;

						// read returns -1 at the end of the current entry, not the whole archive,
						// so each file gets only its own bytes.
						while ((count = cin.read(data, 0, 8192)) != -1)
						{
							bufferedout.write(data, 0, count);
						}
					} finally {
						bufferedout.close();
					}
				}

				cin.closeEntry();
			}

			success = true;
		} finally {
			// Closes the asset stream on both success and exception paths.
			cin.close();
		}

		return success;
		}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is null only if finishInit failed before creating it.
		if(mUnityPlayer != null) {
			mUnityPlayer.quit();
		}
		// make sure we unregister receiver 
		unregisterReceiver(mSliderReceiver);
	}
	
	/**
	 * A finishing activity also quits the player here, before onDestroy runs.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause | isFinishing()=" + isFinishing());
		
		if(mUnityPlayer != null) {
			mUnityPlayer.pause();
			if(isFinishing()) {
				mUnityPlayer.quit();
			}
		}
	}
	
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
		if(mUnityPlayer != null) {
			mUnityPlayer.resume();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mUnityPlayer != null) {
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}
	
	/**
	 * Forwards the callbackId extra of each slider broadcast to Unity's OnWidgetClick; broadcasts
	 * without an id, or arriving before a game object is set, are dropped.
	 */
	BroadcastReceiver mSliderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String callbackId = intent.getStringExtra("callbackId");
			
			Log.d(LOG_TAG, "Slider onReceive, callbackId=" + callbackId);
			 if( !TextUtils.isEmpty(callbackId)) {
					if(mGameObjectName  != null ) {
	                	UnityPlayer.UnitySendMessage(mGameObjectName, "OnWidgetClick", callbackId);
					}
			 }
		}
	};
	
	/**
	 * Maps the property name to the SDK enum on the UI thread; an unrecognised name results in no
	 * SDK call.
	 */
	public void setWidgetTextProperty(final String widgetId,
            final String property, final String text) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				MCEWidgetTextProperties MCProperty = null;
		    	if (WIDGET_PROPERTY_MAIN_TEXT.equals(property)) {
		    		MCProperty = MCEWidgetTextProperties.MAIN_TEXT;
		    	} else if (WIDGET_PROPERTY_SECONDARY_TEXT.equals(property)) {
		    		MCProperty = MCEWidgetTextProperties.SECONDARY_TEXT;
		    	} else if (WIDGET_PROPERTY_BADGE_TEXT.equals(property)) {
		    		MCProperty = MCEWidgetTextProperties.BADGE_TEXT;
		    	}
		    	if(MCProperty != null) {
		    		MobileCore.getSlider().setWidgetTextProperty(widgetId, MCProperty, text);
		    	}
			}
		});
    }
	    
	/**
	 * Result slot for getWidgetTextProperty, written on the UI thread; an unrecognised property
	 * name yields an empty string.
	 */
	private String widgetTextProperty;
	public String getWidgetTextProperty(final String widgetId,
            final String property) {
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				MCEWidgetTextProperties MCProperty = null;
		    	if (WIDGET_PROPERTY_MAIN_TEXT.equals(property)) {
		    		MCProperty = MCEWidgetTextProperties.MAIN_TEXT;
		    	} else if (WIDGET_PROPERTY_SECONDARY_TEXT.equals(property)) {
		    		MCProperty = MCEWidgetTextProperties.SECONDARY_TEXT;
		    	} else if (WIDGET_PROPERTY_BADGE_TEXT.equals(property)) {
		    		MCProperty = MCEWidgetTextProperties.BADGE_TEXT;
		    	}
		    	if(MCProperty != null) {
		    		widgetTextProperty = MobileCore.getSlider().getWidgetTextProperty(widgetId, MCProperty);
		    	} else {
		    		widgetTextProperty = "";
		    	}
			}
		});
		actionRunnable.startOnUiAndWait();
		return widgetTextProperty;
	}
	    
	/**
	 * Resolves the drawable by name on the calling thread; id 0 means no such drawable and nothing
	 * is posted.
	 */
	public void setWidgetIconResource(final String widgetId, String resDrawableName) {
		final int resId = getResources().getIdentifier(resDrawableName, "drawable", getPackageName());
		Log.d(LOG_TAG, "setWidgetIconResource | resId=" + resId);
		if  (resId != 0) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					MobileCore.getSlider().setWidgetIconResource(widgetId, resId);
				}
			});
		}
    }
	    
    /**
     * This and the slider methods that follow post a single SDK call to the UI thread and return
     * without waiting or reporting back.
     */
    public void openSliderMenu(final boolean animate) {
    	this.runOnUiThread(new Runnable() {
			public void run() {
				MobileCore.getSlider().openSliderMenu(animate);
			}
		});
    }
    
	public void closeSliderMenu(final boolean animate) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				MobileCore.getSlider().closeSliderMenu(animate);
			}
		});
    }
    
	public void toggleSliderMenu (final boolean animate) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(LOG_TAG, "toggleSliderMenu | animate=" + animate);
				MobileCore.getSlider().toggleSliderMenu(animate);
			}
		});
    }
    
	public void showWidget(final String widgetId) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				MobileCore.getSlider().showWidget(widgetId);
			}
		});
    }
    
	public void hideWidget(final String widgetId) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				MobileCore.getSlider().hideWidget(widgetId);
			}
		});
    }
    
	public void setEmphasizedWidget(final String widgetId) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				MobileCore.getSlider().setEmphasizedWidget(widgetId);
			}
		});
    }
    
	/**
	 * Result slot for isSliderMenuOpen, written by the UI-thread listener before the caller's wait
	 * ends.
	 */
	public boolean isSliderMenuOpen;
	public boolean isSliderMenuOpen() {
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isSliderMenuOpen = MobileCore.getSlider().isSliderMenuOpen();
			}
		});
		actionRunnable.startOnUiAndWait();
		return isSliderMenuOpen;
	}

    /**
     * Copies the asset to files/<fileName>, then unpacks it into a folder named after it without
     * ".zip"; "preloader.zip" ends up extracted under files/preloader/. Copy failures throw,
     * unpack failures return false, and the copied archive is left in place.
     */
    private boolean loadAndStorePreloaderZip(String fileName) throws IOException {
    	Log.d(LOG_TAG, "loadAndStorePreloaderZip | fileName=" + fileName);
		InputStream is = this.getAssets().open(fileName);

        File f = new File(getFilesDir().getPath() + "/", fileName);

        try {
            FileOutputStream fos = new FileOutputStream(f);
            try {
                byte[] buffer = new byte[1024];
                int len1 = 0;

                while ( (len1 = is.read(buffer)) != -1 )
                {
                   fos.write(buffer, 0, len1);
                }

                fos.flush();
            } finally {
                fos.close();
            }
        } finally {
            is.close();
        }
        boolean zipToInternalMemorySuccess = zipFileToInternalMemory(getFilesDir().getPath() + "/", f);
        Log.d(LOG_TAG, "loadAndStorePreloaderZip | zipToInternalMemorySuccess=" + zipToInternalMemorySuccess);
        return zipToInternalMemorySuccess;
    }
    
    /**
     * Unlike installZipFromAssets, this keeps each entry's relative path; it catches IOException
     * and returns false, so callers learn of failure only from the result.
     */
    public static boolean zipFileToInternalMemory(String fileDir, File inputFile) {
        String zipname;
        try {
            InputStream is = new FileInputStream(inputFile);
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(is));
            try {
                ZipEntry ze;
                // directory named after the zip file without its ".zip" extension
                zipname = inputFile.getName().substring(0,
                        inputFile.getName().length() - 4);

                // fileDir already ends in a slash here, so the path has a doubled separator, which
                // File collapses.
                File filePath = new File(fileDir + "/" + zipname);

                if (!filePath.exists())
                    filePath.mkdirs();

                String fileName;
                while ((ze = zis.getNextEntry()) != null) {

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;

                    fileName = ze.getName();
                    // Directory entries are skipped; their folders are created with mkdirs when a
                    // file beneath them is written.
                    if (!ze.isDirectory()) {
                        File dirFile = new File(fileDir + "/" + zipname + "/"
                                + fileName);
                        if (!dirFile.getParentFile().exists())
                            dirFile.getParentFile().mkdirs();

                        fileName = ze.getName();
                        File currFile = new File(fileDir + "/" + zipname, fileName);
                        currFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(currFile);
                        try {
                            // Each chunk of up to 1024 bytes passes through baos and is written at
                            // once; the reset keeps baos from holding more than one chunk.
                            while ((count = zis.read(buffer)) != -1) {

                                baos.write(buffer, 0, count);
                                byte[] bytes = baos.toByteArray();
                                fout.write(bytes);
                                baos.reset();
                            }
                        } finally {
                            fout.close();
                        }
                        baos.close();
                        zis.closeEntry();
                    }
                }
            } finally {
                zis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
	/**
	 * Posts the show request to the UI thread with this activity as the host.
	 */
	public void showStickee() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "showStickee()");
				}
				MobileCore.showStickee(MainActivity.this);
			}
		});
    }
    
	public void hideStickee() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				MobileCore.hideStickee();
			}
		});
	}
	
	/**
	 * Result slot for isStickeeReady, filled on the UI thread before the caller reads it.
	 */
	public boolean isStickeeReady;
	public boolean isStickeeReady() {
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isStickeeReady = MobileCore.isStickeeReady();
			}
		});
		actionRunnable.startOnUiAndWait();
		return isStickeeReady;
	}
	
	/**
	 * Result slot for isStickeeShowing, filled on the UI thread before the caller reads it.
	 */
	public boolean isStickeeShowing;
	public boolean isStickeeShowing() {
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isStickeeShowing = MobileCore.isStickeeShowing();
			}
		});
		actionRunnable.startOnUiAndWait();
		return isStickeeShowing;
	}
	
	/**
	 * Result slot for isStickeeShowingOffers, filled on the UI thread before the caller reads it.
	 */
	public boolean isStickeeShowingOffers;
	public boolean isStickeeShowingOffers() {
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isStickeeShowingOffers = MobileCore.isStickeeShowingOffers();
			}
		});
		actionRunnable.startOnUiAndWait();
		return isStickeeShowingOffers;
	}
	
	/**
	 * Posts the direct-to-market action to the UI thread with this activity as context; no result
	 * is reported back.
	 */
	public void directToMarket() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "directToMarket()");
				}
				MobileCore.directToMarket(MainActivity.this);
			}
		});
	}
	
	/**
	 * Result slot for isDirectToMarketReady, filled on the UI thread before the caller reads it.
	 */
	public boolean isDirectToMarketReady;
	public boolean isDirectToMarketReady() {
		BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				isDirectToMarketReady = MobileCore.isDirectToMarketReady();
			}
		});
		actionRunnable.startOnUiAndWait();
		return isDirectToMarketReady;
	}
	
	/**
	 * Registers this activity so direct-to-market readiness reaches onReady and then
	 * onDirectToMarketReady.
	 */
	public void setDirectToMarketReadyListener() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (DEBUG) {
					Log.d(LOG_TAG, "setDirectToMarketReadyListener()");
				}
				MobileCore.setDirectToMarketReadyListener(MainActivity.this);
			}
		});
	}
}
