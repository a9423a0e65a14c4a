/*
 * Sets up app-wide services at startup and offers a one-shot remote config refresh and a lookup of
 * the first installed version code. initialize() reads a Config made through Config.Builder and
 * does several steps: it sets the logger tag prefix, optionally installs the security provider,
 * publishes the analytics instance and installs a preferences-backed remote config provider when
 * defaults are given. It then records the first installed version on a background thread, starts
 * the mobile ads SDK and creates the default notification channel. refreshRemoteConfig() goes
 * through whatever provider RemoteConfig holds, which initialize() sets when remote defaults
 * exist.
 */
package com.ixneren.common.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import app.res.NotificationResourceIds;
import app.util.AdTypeSwitches;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for app initialization and configuration.
 */
public abstract class AppInitializer {

  /**
   * Guards refreshRemoteConfig for the whole process; getAndSet lets only one caller, even among
   * several threads, see false.
   */
  private static AtomicBoolean initialized = new AtomicBoolean(false);

  private static final String TAG = "t0";

  /**
   * Refreshes remote config.<br>
   * Only the first call has an effect - later calls do nothing.
   * @param context The application context.
   */
  public static void refreshRemoteConfig(Context context) {
    if (!initialized.getAndSet(true)) {
      RemoteConfig.getProvider().refresh(context, PromoFlags.isActive(), PromoFlags.isEnabled());
    }
  }

  private static void createDefaultChannel(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // The channel id is the fixed string "default", so every startup addresses the same channel
    // instead of adding new ones.
    NotificationChannel channel = new NotificationChannel("default",
        context.getString(NotificationResourceIds.channelName),
        NotificationManager.IMPORTANCE_DEFAULT);

    channel.setShowBadge(true);
    notificationManager.createNotificationChannel(channel);
  }

  /**
   * Get version of app that was first installed
   */
  public static int getFirstInstalledVersion(Context context) {
    // Returns -1 until the background thread started in initialize() has stored a version.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    return prefs.getInt("firstInstalledVersion", -1);

  }

  /**
   * Configuration for application.
   */
  public static class Config {
    public Analytics getAnalytics() {
      return analytics;
    }

    private String label;
    private Analytics analytics;
    private boolean installSecurityProvider;
    private String[][] remoteDefaults;

    /**
     * Builder for {@link Config}.
     */
    public static class Builder {
      /**
       * build() returns this same instance, so builder calls made after build() still change it.
       * analytics, label and remoteDefaults start null, and installSecurityProvider starts false.
       */
      private Config config = new Config();

      public Config build() {
        return config;
      }

      /**
       * withFacebook, withFirebase and withGoogleAnalytics dereference config.analytics, so
       * withAnalytics must come earlier in the chain or these throw NullPointerException.
       */
      public Builder withFacebook(Context context) {
        config.analytics.startFacebook(context);
        return this;
      }

      public Builder withFirebase(Context context) {
        config.analytics.startFirebase(context);
        return this;
      }

      public Builder withGoogleAnalytics(Context context, String trackingId,
          double dispatchPeriod) {
        config.analytics.startGoogleAnalytics(context, trackingId, dispatchPeriod);
        return this;
      }

      public Builder withLabel(String label) {
        config.label = label;
        return this;
      }

      public Builder withAnalytics(Context context, String appName) {
        config.analytics = new Analytics(context, appName);
        return this;
      }

      /**
       * Sets remote value defaults. This should be called with arrays of strings. For each array,
       * its length must be an even number which will be paired into (key, value) entries.
       */
      public Builder withRemoteDefaults(String[]... defaults) {
        // The varargs array is kept as given and only split into pairs later, by
        // RemoteConfigProvider.init during initialize().
        config.remoteDefaults = defaults;
        return this;
      }
    }
  }

  public static void initialize(Context context, Config config) {

    IxnerenAppInfo app = IxnerenAppInfo.getCurrentApp(context);

    // The tag prefix is left as it is for an unrecognised app.
    if (app != IxnerenAppInfo.UNKNOWN) {
      Logger2.setTagPrefix(app.getShortName().toUpperCase());
    }

    if (config.installSecurityProvider) {
      installProvider(context);
    }

    // Stores whatever getAnalytics returns, which is null when withAnalytics was never called.
    AnalyticsHolder.setInstance(config.getAnalytics());

    // Without remote defaults no provider is installed here, and RemoteConfig keeps whatever
    // provider it already had.
    if (config.remoteDefaults != null) {
      RemoteConfigProvider remote = new RemoteConfigProvider();
      remote.init(context, config.remoteDefaults);
      RemoteConfig.setProvider(remote);
    }

    // The preference read and write run off the calling thread at background priority;
    // initialize() returns without waiting for them.
    new Thread() {
      @Override
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int first = getFirstInstalledVersion(context);

        // Only the first run stores a value, so the stored code stays the version present at first
        // initialisation, even after later updates.
        if (first == -1) { // not created yet

          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt("firstInstalledVersion",AppInfo.getVersionCode(context));
          editor.apply();

        }

      }
    }.start();

    // Any Throwable from the ad setup is reported and logged instead of propagating, so the
    // notification channel below is still created.
    try {
      if (AdTypeSwitches.isEnabled()) {
        Logger2.info(TAG, "Adding Admob test devices.");
        List<String> deviceIds =
            Arrays.asList(
                "147950A4B012D71F3DB8E4D70399EA92",
                "7E18A22942E13B1FF62EF85FA98C8199"
            );

        RequestConfiguration configuration = new RequestConfiguration.Builder()
            .setTestDeviceIds(deviceIds)
            .build();
        MobileAds.setRequestConfiguration(configuration);
      }

      // Adapter statuses are logged from the SDK's completion callback once initialization
      // finishes.
      MobileAds.initialize(context.getApplicationContext(), t -> logAdapterStatuses(t));
    } catch (Throwable t) {
      ReporterHolder.getReporter().report(t);
      Logger2.error("IxnerenApplication", "GMS bug: ", t);
    }

    createDefaultChannel(context);
  }

  private static void logAdapterStatuses(InitializationStatus t) {
    Map<String, AdapterStatus> statusMap = t.getAdapterStatusMap();
    for (String key : statusMap.keySet()) {
      AdapterStatus status = statusMap.get(key);
      // Locale.ENGLISH keeps the formatted line independent of the device locale.
      Logger2.info(TAG, String.format(Locale.ENGLISH, "Admob Adapter: "
          + " %s -> %s(%s), Latency: %d", key, status.getInitializationState(),
          status.getDescription(),status.getLatency()));
    }
  }

  private static void installProvider(final Context context) {
    // Installs or updates the security provider asynchronously.
    ProviderInstaller.installIfNeededAsync(context,
        new ProviderInstaller.ProviderInstallListener() {

          @Override
          public void onProviderInstalled() { }

          @Override
          public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            // A user-resolvable code gets its readable description logged, and any other code gets
            // a generic message. In both cases startup goes on.
            if (availability.isUserResolvableError(errorCode)) {
              Logger2.warn(TAG, "error: " + availability.getErrorString(errorCode));
            } else {
              Logger2.warn(TAG, "error: GPS not available");
            }
          }
        });
  }
}
