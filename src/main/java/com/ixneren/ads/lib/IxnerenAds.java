/*
 * Shows house-ad screens and tracks whether apps the user was sent to install later get installed.
 * The show methods start FullScreenOfferActivity or OfferWallActivity only when AdsManager reports
 * such ads. The deprecated maybeShow variants also throttle by a timestamp kept in the default
 * SharedPreferences. The set of offered package names is state shared between calls. It is loaded
 * once, by the constructor's background task or by getOfferedPackages, whichever runs first, and
 * is saved under "incentivized_download_offered". trackInstallation adds to the set; onReceive and
 * wasIncentivizedDownloadInstalled read it and report an install through analytics. get() returns
 * null until initApp has run.
 */
package com.ixneren.ads.lib;

import app.util.JsonUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.AnalyticsTracker;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.RemoteConfig;

import java.util.List;
import java.util.Set;

public class IxnerenAds extends BroadcastReceiver implements Proguard.KeepMethods {

	/**
	 * Process-wide guard: after the first reported install, no other package is reported until the
	 * process restarts.
	 */
	private static boolean installReported = false;
	/**
	 * Set only by initApp. get() hands out this instance, and OfferWallActivity uses it.
	 */
	private static IxnerenAds instance;
	/**
	 * Package names the user was sent to install. Access goes through methods synchronized on this
	 * instance, so loading, adding and reading do not interleave.
	 */
	private Set offeredPackages;
	private AdsManager adsProvider;
	private Runnable installListener;

	/**
	 * Returns false and starts nothing when no full-screen offer is available. The callback is
	 * stored statically before startActivity so the new activity can find it.
	 */
	public boolean showFullScreenOffer(Context context, Runnable onClosedCallback) {

		if (hasFullScreenOffer()) {
			Intent i = new Intent(context, FullScreenOfferActivity.class);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (context instanceof Activity == false) {
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			FullScreenOfferActivity.setOnClosedCallback(onClosedCallback);

			context.startActivity(i);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same flow as showFullScreenOffer. The callback is handed over through OfferWallActivity's
	 * static field.
	 */
	public boolean showOfferWall(Context context, Runnable onClosedCallback) {
		if (hasOfferWall()) {
			Intent i = new Intent(context, OfferWallActivity.class);
			if (context instanceof Activity == false) {
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			OfferWallActivity.setCallback(onClosedCallback);

			context.startActivity(i);

			return true;
		}
		return false;
	}

	public boolean showFullScreenOffer(Context context) {
		return showFullScreenOffer(context, null);
	}
	public boolean showOfferWall(Context context) {
		return showOfferWall(context, null);
	}

	public IxnerenAds(Context context) {
		adsProvider = new AdsManager(context);

		// Reads the offered set on a low-priority background thread. The install receiver is
		// registered on the main thread, and only when that set is non-empty. offeredPackages
		// stays null until this or its first use loads it.
		AsyncTask task = new AsyncTask() {

			
			// Holds the object lock while loading, so it cannot race getOfferedPackages. Its
			// result decides whether the package receiver is registered at all.
			protected Boolean loadOfferedPackages(Void... params) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

				synchronized (IxnerenAds.this) {
					if (offeredPackages == null) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						String offeredPackagesAsString = prefs.getString("incentivized_download_offered", "");
						offeredPackages = JsonUtils.stringToSet(offeredPackagesAsString);
					}

					return !offeredPackages.isEmpty();
				}
			}

			// Runs on the main thread after loading. When nothing was offered, no receiver is
			// registered, and installs that happen later in this process are not seen by
			// onReceive.
			protected void registerReceiverIfNeeded(Boolean packageReceiverNeeded) {
				if (packageReceiverNeeded) {
					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_PACKAGE_ADDED);
					filter.addDataScheme("package");

					// From API 33 on, a runtime receiver must state whether it is exported. Here
					// it is not exported.
					if (Build.VERSION.SDK_INT >= 33) {
						context.registerReceiver(IxnerenAds.this, filter, Context.RECEIVER_NOT_EXPORTED);
					} else {
						context.registerReceiver(IxnerenAds.this, filter);
					}
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return loadOfferedPackages((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				registerReceiverIfNeeded((Boolean) result);
			}

		};
		task.execute(new Void[0]);
	}

	public static IxnerenAds get() {
		return instance;
	}

	/**
	 * Falls back to 1000*60*60*4 = 14,400,000 ms (four hours) when the remote config lookup
	 * throws.
	 */
	private static long getMinTimeBetweenDisplays() {
		try {
			return RemoteConfig.getInstance().getLong("ixnerenAds_minTimeBetweenDisplay");
		} catch (Throwable t) {
			Logger2.error("IxnerenAds", "Error getting config value: ", t);
			return 1000 * 60 * 60 * 4L;
		}
	}

	/**
	 * Alternating key and value entries. The display interval default matches the fallback in
	 * getMinTimeBetweenDisplays.
	 */
	public static String[] getRemoteConfigDefaultValues() {
		return new String[]{"ixnerenAds_minTimeBetweenDisplay", String.valueOf(1000 * 60 * 60 * 4L),
				AdsConfigLoader.URL_BASE_KEY, "http://localhost:8089/"};
	}

	public static void initApp(Context context) {
		instance = new IxnerenAds(context);
	}

	/**
	 * Shows the activity when the time since the last show stored under configKey is at least the
	 * minimum. With no stored time, lastTime is 0, so the first call always shows. With a
	 * 14,400,000 ms minimum and a last show at 10,000,000 ms, a call at 20,000,000 ms gives a
	 * delta of 10,000,000 and returns false.
	 */
	private static boolean maybeShow(Context context, final String configKey, final long minTimeBetweenDisplay, Class<?> activityClass) {
		long now = System.currentTimeMillis();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long lastTime = sp.getLong(configKey, 0);

		final long deltaTime = now - lastTime;
		final boolean showWall = (deltaTime >= minTimeBetweenDisplay);

		if (showWall) {
			final Intent i = new Intent(context, activityClass);
			if (context instanceof Activity == false) {
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);

			// The new time is written only when the activity was started. commit writes
			// synchronously, so a call made right after sees it.
			SharedPreferences.Editor spe = sp.edit();
			spe.putLong(configKey, now);
			spe.commit();

			return true;
		}

		new StringBuilder().append("Not showing ").append(activityClass.getName()).append(" dialog.");

		return false;
	}

	/**
	 * Reports at most once per package, tracked by a persisted "reported_<package>" flag, and at
	 * most once per process because of installReported.
	 */
	private static void reportIncentivizedInstallation(Context context, String packageName) {
		if (installReported) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = "reported_" + packageName;
		if (prefs.getBoolean(key, false)) {
			return;
		}

		AnalyticsTracker.getInstance(context).sendEvent("IncentivizedOffer", "Installed", packageName, null);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, true);
		editor.commit();
		installReported = true;
	}

	AvailableAds getAvailableAds() {
		return this.adsProvider.getAvailableAds();
	}

	public List<Offer> getOffers() {
		return adsProvider.getAvailableAds().getOffers();
	}

	public boolean hasFullScreenOffer() {
		return adsProvider.getAvailableAds().hasFullScreenOffers();
	}

	public boolean hasOfferWall() {
		return adsProvider.getAvailableAds().hasOfferWall();
	}

	@Deprecated
	public boolean maybeShowFullScreenOffer(Context context) {
		if (hasFullScreenOffer()) {
			return maybeShow(context, "last_fs_show", getMinTimeBetweenDisplays(), FullScreenOfferActivity.class);
		}
	
		return false;
	}
	
	@Deprecated
	public boolean maybeShowOfferWall(Context context) {
		if (hasOfferWall()) {
			return maybeShow(context, "last_wall_show", getMinTimeBetweenDisplays(), OfferWallActivity.class);
		}
		return false;
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		// The data is "package:<name>"; the set holds bare package names.
		intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED);
		String packageName = intent.getData().getSchemeSpecificPart();

		// Only installs of packages from the offered set count. The install listener runs after
		// reporting, even when the report was skipped as a duplicate.
		if (this.offeredPackages.contains(packageName)) {
			reportIncentivizedInstallation(context, packageName);
			if (this.installListener != null) {
				this.installListener.run();
			}
		}
	}


	/**
	 * Loads the set first if needed, then saves the whole set again. A duplicate package leaves
	 * the set unchanged but is still written.
	 */
	public synchronized void trackInstallation(Context context, String packageName) {
		getOfferedPackages(context).add(packageName);
		String offersAsString = JsonUtils.setToString(this.offeredPackages);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("incentivized_download_offered", offersAsString);
		e.commit();
	}

	
	/**
	 * Stops at the first offered package that is installed, reports it and returns true. Which
	 * package that is depends on the set's iteration order.
	 */
	public synchronized boolean wasIncentivizedDownloadInstalled(Context context) {
		for (Object offer : getOfferedPackages(context)) {
			String packageName = (String) offer;
			if (AppInfo.isPackageInstalled(context, packageName)) {
				reportIncentivizedInstallation(context, packageName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the set the same way as the constructor's background task. Whichever runs first fills
	 * the field, and the other reuses it.
	 */
	private synchronized Set getOfferedPackages(Context context) {
		if (this.offeredPackages == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.offeredPackages = JsonUtils.stringToSet(prefs.getString("incentivized_download_offered", ""));
		}
		return this.offeredPackages;
	}

}
