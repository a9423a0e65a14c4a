/*
 * Static helpers that read the app's package, the device, storage, memory and the UI directly from
 * the Context, PackageManager, Build or Runtime on each call. The only shared state is a
 * background thread pool and a main-thread Handler created on first use. Many public methods are
 * aliases that forward to a single implementation, so a change belongs in the method they call.
 * Package lookups go through getPackageInfo, which logs a failure and returns null, and the
 * getters turn that null into 0 or an empty string. Store links join getPlayStoreUrl with a
 * referrer that carries the placement's source and this package as the campaign.
 */
package com.ixneren.common.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.FileUtils;

/**
 * Static helpers about the app, the device, storage, memory, intents, dialogs and threads.
 */
public abstract class AppInfo {
  private static final String TAG = "AppInfo";
  /**
   * One day is 86,400,000 ms; the day counts below divide by it and drop the fraction.
   */
  private static final long DAY_MS = 24L * 60 * 60 * 1000;

  /**
   * A cached pool creates threads on demand and reuses idle ones; minimum priority lets queued
   * work give way to the UI thread, and the name marks these threads in thread dumps.
   */
  private static final ExecutorService background = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "AppInfo-bg");
    t.setPriority(Thread.MIN_PRIORITY);
    return t;
  });
  /**
   * Created by runOnMainThread on its first call, under the class lock.
   */
  private static Handler mainHandler;

  // ---- identity / install

  public static String getPackageName(Context context) {
    return context.getPackageName();
  }

  public static String getAppPackageName(Context context) {
    return getPackageName(context);
  }

  public static String getPackageId(Context context) {
    return getPackageName(context);
  }

  public static String getAppId(Context context) {
    return getPackageName(context);
  }

  /**
   * Campaign name for store referrers: the app's package.
   */
  public static String getUtmCampaign(Context context) {
    return getPackageName(context);
  }

  /**
   * The package that ads policies are looked up for: this app's own package.
   */
  public static String getInstallSource(Context context) {
    return getPackageName(context);
  }

  public static String getAppName(Context context) {
    // The label comes from the manifest's application entry, loaded through the package manager
    // and turned into a String.
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }

  /**
   * Short tag of the app, such as "sm", for support addresses; the package for unknown apps.
   */
  public static String getAppTag(Context context) {
    IxnerenAppInfo app = IxnerenAppInfo.getCurrentApp(context);
    // UNKNOWN is compared by identity as a sentinel; an unrecognised app gets its package name
    // instead of a short name.
    return app != IxnerenAppInfo.UNKNOWN ? app.getShortName() : getPackageName(context);
  }

  private static PackageInfo getPackageInfo(Context context) {
    // Flag 0 asks for the basic package record only.
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException | RuntimeException e) {
      Logger2.warn(TAG, "no package info", e);
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  public static int getVersionCode(Context context) {
    PackageInfo info = getPackageInfo(context);
    // With no package info the version code is 0.
    return info != null ? info.versionCode : 0;
  }

  public static String getVersionName(Context context) {
    PackageInfo info = getPackageInfo(context);
    // Returns an empty string both when the package info is missing and when the manifest sets no
    // versionName.
    return info != null && info.versionName != null ? info.versionName : "";
  }

  public static long getInstallTime(Context context) {
    PackageInfo info = getPackageInfo(context);
    // With no package info this is 0, the epoch.
    return info != null ? info.firstInstallTime : 0;
  }

  public static long getLastUpdateTime(Context context) {
    PackageInfo info = getPackageInfo(context);
    return info != null ? info.lastUpdateTime : 0;
  }

  public static int getDaysSinceInstall(Context context) {
    // Example: installed 36 hours ago gives 129,600,000 / 86,400,000 = 1 day. With no package info
    // the install time is 0, so the result becomes the number of days since 1970.
    return (int) ((System.currentTimeMillis() - getInstallTime(context)) / DAY_MS);
  }

  public static int getDaysSinceUpgrade(Context context) {
    // Same arithmetic as getDaysSinceInstall, measured from the last update.
    return (int) ((System.currentTimeMillis() - getLastUpdateTime(context)) / DAY_MS);
  }

  /**
   * True when this app's package information can be read.
   */
  public static boolean isReady(Context context) {
    return getPackageInfo(context) != null;
  }

  /**
   * A stable number 0..99 for this installation, used to put users into experiment buckets.
   */
  public static int getUserPercentile(Context context) {
    // floorMod keeps negative hash codes in range, so a hash of -7 gives bucket 93, not -7; the
    // same id always lands in the same bucket.
    return Math.floorMod(Installation.getId(context).hashCode(), 100);
  }

  /**
   * The device serial, or null when the system does not give it out.
   */
  @SuppressWarnings("deprecation")
  public static String getSerial(Context context) {
    String serial = Build.SERIAL;
    // Null, empty and Build.UNKNOWN all collapse to null, so callers need only one check.
    return serial == null || serial.isEmpty() || Build.UNKNOWN.equals(serial) ? null : serial;
  }

  public static String getManufacturer(Context context) {
    return Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
  }

  /**
   * "AppName/version (Android release; model)", followed by extra when given.
   */
  public static String getUserAgent(Context context, String extra) {
    // The prefix is the package name, not the app label. Example: "pkg/2.1 (Android 12; M1)
    // extra".
    String agent = getPackageName(context) + "/" + getVersionName(context) + " (Android "
        + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    return extra != null ? agent + " " + extra : agent;
  }

  public static String getProcessName(Context context) {
    // From API 28 the process name can be read directly; earlier versions scan the running
    // processes for this pid.
    if (Build.VERSION.SDK_INT >= 28) {
      return android.app.Application.getProcessName();
    }
    int pid = android.os.Process.myPid();
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null && am.getRunningAppProcesses() != null) {
      for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
        if (info.pid == pid) {
          return info.processName;
        }
      }
    }
    // Falls back to the package name, which is the name of the app's default process.
    return getPackageName(context);
  }

  /**
   * False while the system is low on memory, so heavy background work waits for a later run.
   */
  public static boolean isRuntimeSupported(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // With no activity manager, memory is assumed to be sufficient.
    if (am == null) {
      return true;
    }
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    // getMemoryInfo fills the object in place; lowMemory is the system's own low-memory flag.
    am.getMemoryInfo(info);
    return !info.lowMemory;
  }

  // ---- packages / store

  public static boolean isPackageInstalled(Context context, String packageName) {
    try {
      context.getPackageManager().getPackageInfo(packageName, 0);
      // Reaching this line means the lookup found the package; a missing package throws
      // NameNotFoundException.
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static boolean isAppInstalled(Context context, String packageName) {
    return isPackageInstalled(context, packageName);
  }

  public static boolean canHandleIntent(Context context, Intent intent) {
    // True when at least one activity resolves the intent, so startActivity can be attempted
    // without hitting ActivityNotFoundException.
    return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
  }

  public static String getPlayStoreUrl(String packageName) {
    // The Play Store details page for the package, given in the id query parameter.
    return "https://play.google.com/store/apps/details?id=" + packageName;
  }

  public static String getStoreLink(Context context) {
    return getPlayStoreUrl(getPackageName(context));
  }

  public static void openStorePage(Activity activity, String link) {
    try {
      // With no browser or store app installed, the failure is only logged and the user sees
      // nothing.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    } catch (ActivityNotFoundException e) {
      Logger2.warn(TAG, "no store app for " + link);
    }
  }

  /**
   * Opens the store page of packageName with a referrer naming the placement and this app.
   */
  public static void openAppStorePage(Activity activity, AdPlacement source, String packageName) {
    // The referrer value is URL-encoded: %3D is "=" and %26 is "&", so the store reads
    // utm_source=<source>&utm_campaign=<package>. Example: OFFER_WALL from package p gives
    // "&referrer=utm_source%3DIxnerenAds_offer_wall%26utm_campaign%3Dp". A null placement leaves
    // utm_source empty.
    String referrer = "&referrer=utm_source%3D" + (source != null ? source.getSource() : "")
        + "%26utm_campaign%3D" + getUtmCampaign(activity);
    openStorePage(activity, getPlayStoreUrl(packageName) + referrer);
  }

  public static void openAppInStore(Activity activity, AdPlacement source, String packageName) {
    openAppStorePage(activity, source, packageName);
  }

  public static void launchStorePage(Activity activity, AdPlacement source, String packageName) {
    openAppStorePage(activity, source, packageName);
  }

  /**
   * Asks whether to install packageName and opens its store page on yes.
   */
  public static void showAppInstallDialog(final Activity activity, final AdPlacement source,
      final String packageName) {
    // A null listener on the cancel button just dismisses the dialog; only OK opens the store.
    new AlertDialog.Builder(activity)
        .setMessage(ResourceIds.StringResourceIds.installApp)
        .setPositiveButton(android.R.string.ok, (dialog, which) ->
            openAppStorePage(activity, source, packageName))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  public static void openUrlForResult(Activity activity, int requestCode, String url) {
    try {
      // The result comes back to the activity's onActivityResult with requestCode.
      activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    } catch (ActivityNotFoundException e) {
      Logger2.warn(TAG, "no activity for " + url);
    }
  }

  // ---- intents

  private static Intent createStreamIntent(ArrayList<Uri> uris, String type) {
    Intent intent;
    // A single uri uses ACTION_SEND with one EXTRA_STREAM. Any other count, including zero, uses
    // ACTION_SEND_MULTIPLE with the list.
    if (uris.size() == 1) {
      intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    } else {
      intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }
    intent.setType(type);
    // The read grant lets the receiving app open content uris that it could not read otherwise.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }

  /**
   * Shares the uris (images or videos, by the first one's type) with text as subject and text.
   */
  public static Intent createShareIntent(Context context, ArrayList<Uri> uris, String text) {
    String extension = uris.isEmpty() ? null : getUriExtension(context, uris.get(0));
    String mime = extension != null
        ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    Intent intent = createStreamIntent(uris,
        mime != null && mime.startsWith("video/") ? "video/*" : "image/*");
    intent.putExtra(Intent.EXTRA_SUBJECT, text);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    return intent;
  }

  public static Intent createPhotoShareIntent(Context context, ArrayList<Uri> uris, String subject) {
    Intent intent = createStreamIntent(uris, "image/*");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    return intent;
  }

  public static Intent createVideoShareIntent(Context context, ArrayList<Uri> uris, String subject) {
    Intent intent = createStreamIntent(uris, "video/*");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    return intent;
  }

  /**
   * Views the content with the app registered for its type.
   */
  public static Intent createViewIntent(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    String mime = extension != null
        ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US)) : null;
    intent.setDataAndType(uri, mime != null ? mime : "*/*");
    return intent;
  }

  public static void sendEmail(Activity activity, String subject, String body, Uri attachment,
      String chooserTitle, String to) {
    // With an attachment, ACTION_SEND and the message/rfc822 type draw mail apps. Without one,
    // SENDTO with mailto: data narrows the choice to email handlers.
    Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
    if (attachment != null) {
      intent.setType("message/rfc822");
      intent.putExtra(Intent.EXTRA_STREAM, attachment);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      intent.setData(Uri.parse("mailto:"));
    }
    // EXTRA_EMAIL must be an array of addresses, even for a single recipient.
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    try {
      // A chooser is always shown, titled chooserTitle, and a missing email app is only logged.
      activity.startActivity(Intent.createChooser(intent, chooserTitle));
    } catch (ActivityNotFoundException e) {
      Logger2.warn(TAG, "no email app");
    }
  }

  // ---- storage / memory

  /**
   * The app's external files folder, or its internal files folder when there is no external one.
   */
  public static File getStorageDir(Context context) {
    File dir = context.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is unavailable, so internal storage is
    // used instead.
    return dir != null ? dir : context.getFilesDir();
  }

  /**
   * The folder for the files that the user picks or downloads.
   */
  public static File getDefaultBaseDir(Context context) throws IOException {
    return getStorageDir(context);
  }

  public static String getFilePath(Context context, String name) {
    return new File(getStorageDir(context), name).getPath();
  }

  public static String getVideoFilePath(Context context, String name) {
    // Uses the Movies subfolder of the app's external files, or the general storage folder. mkdirs
    // is harmless when the folder already exists.
    File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    if (dir == null) {
      dir = getStorageDir(context);
    }
    dir.mkdirs();
    return new File(dir, name).getPath();
  }

  public static File getCacheFile(Context context) {
    File dir = context.getExternalCacheDir();
    // Returns a cache folder, external first, internal when there is no external one.
    return dir != null ? dir : context.getCacheDir();
  }

  public static boolean isStorageAvailable(Context context) {
    // Both conditions are needed: storage must be mounted and the app must get its own folder on
    // it.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
        && context.getExternalFilesDir(null) != null;
  }

  /**
   * The app's own external folders need no permission from Android 10; before that, external
   * storage needs the write permission.
   */
  public static boolean hasStoragePermission(Context context) {
    return Build.VERSION.SDK_INT >= 29 || context.checkSelfPermission(
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean canAccessStorage(Context context) {
    return hasStoragePermission(context) && isStorageAvailable(context);
  }

  public static long getFreeExternalStorage() {
    File dir = Environment.getExternalStorageDirectory();
    // Usable bytes on the shared external storage root, or 0 when there is none.
    return dir != null ? dir.getUsableSpace() : 0;
  }

  /**
   * Bytes the Java heap can still grow by.
   */
  public static long getAvailableMemory() {
    Runtime runtime = Runtime.getRuntime();
    // Used heap is total minus free. Example: max 256 MB, total 100 MB, free 20 MB gives 80 MB
    // used, so 176 MB are left.
    return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
  }

  public static long getFreeMemory() {
    return getAvailableMemory();
  }

  /**
   * The heap limit relative to 256 MB, between 0.25 and 1, to scale image sizes to memory.
   */
  public static float getMemoryScale() {
    // Examples: a 128 MB limit gives 0.5, 512 MB gives 2 and is clamped to 1, and 48 MB gives
    // 0.1875 and is raised to 0.25.
    float scale = Runtime.getRuntime().maxMemory() / (256f * 1024 * 1024);
    return Math.max(0.25f, Math.min(1f, scale));
  }

  public static float getDefaultImageScale() {
    return getMemoryScale();
  }

  /**
   * The extension of the uri's file ("jpg", "mp4", ...) from its MIME type or its path; null when
   * unknown.
   */
  public static String getUriExtension(Context context, Uri uri) {
    // Only content uris are asked of the content resolver; file and other schemes go straight to
    // the path.
    String mime = "content".equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
    if (mime != null) {
      String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
      if (ext != null) {
        return ext;
      }
    }
    String extension = FileUtils.getExtension(uri.getPath());
    // An empty extension from the path means the extension is unknown.
    return extension.isEmpty() ? null : extension.toLowerCase(Locale.US);
  }

  // ---- UI

  public static ViewGroup getContentView(Activity activity) {
    return (ViewGroup) activity.findViewById(android.R.id.content);
  }

  /**
   * The activity's content frame, where full-screen overlays are added; null before setContentView.
   */
  public static ViewGroup getRootLayout(Activity activity) {
    // With no window the activity has no content frame, so null is returned.
    return activity.getWindow() == null ? null : getContentView(activity);
  }

  public static Point getScreenSize(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return new Point(dm.widthPixels, dm.heightPixels);
  }

  /**
   * {columns, rows} of items of itemSize pixels that fit the screen (at least 1 each).
   */
  public static int[] getGridSize(Context context, int itemSize) {
    Point size = getScreenSize(context);
    // itemSize is clamped to 1 to avoid division by zero. Example: a 1080x1920 screen with 300 px
    // items gives {3, 6}, and items larger than the screen still give {1, 1}.
    int s = Math.max(1, itemSize);
    return new int[] {Math.max(1, size.x / s), Math.max(1, size.y / s)};
  }

  public static int[] getThumbnailSize(Context context, int itemSize) {
    return getGridSize(context, itemSize);
  }

  /**
   * A pixel size scaled down on low-memory devices, by getMemoryScale.
   */
  public static int scaleForDensity(Context context, int size) {
    // Example: 200 px at a memory scale of 0.5 gives 100. The result is never below 1.
    return Math.max(1, Math.round(size * getMemoryScale()));
  }

  public static void showToast(Context context, int stringId) {
    Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
  }

  public static void showMessage(Context context, int stringId) {
    Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
  }

  public static void showErrorDialog(Activity activity, int titleId, int messageId) {
    // Showing a dialog on a finishing or destroyed activity fails in the window manager, so the
    // call is skipped.
    if (isActivityGone(activity)) {
      return;
    }
    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(titleId).setMessage(messageId)
        .setPositiveButton(android.R.string.ok, null).show();
  }

  public static void showErrorDialog(Activity activity, int messageId) {
    showErrorDialog(activity, android.R.string.dialog_alert_title, messageId);
  }

  public static void showMessageDialog(Activity activity, String title, String message) {
    if (isActivityGone(activity)) {
      return;
    }
    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        .setPositiveButton(android.R.string.ok, null).show();
  }

  public static void showMessageDialog(Activity activity, int titleId, int messageId) {
    showMessageDialog(activity, activity.getString(titleId), activity.getString(messageId));
  }

  public static void showKeyboard(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      // Focus is requested first because the input method opens for the focused view.
      view.requestFocus();
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public static void hideKeyboard(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      // The window token ties the request to the view's window; flag 0 hides the keyboard
      // unconditionally.
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static boolean isActivityFinishing(Activity activity) {
    // A null activity counts as finishing, so callers skip their UI work.
    return activity == null || activity.isFinishing();
  }

  public static boolean isFinishing(Activity activity) {
    return isActivityFinishing(activity);
  }

  public static boolean isActivityDestroyed(Activity activity) {
    return activity == null || activity.isDestroyed();
  }

  public static boolean isDestroyed(Activity activity) {
    return isActivityDestroyed(activity);
  }

  public static boolean isActivityGone(Activity activity) {
    // True for a null activity, and for one that is finishing or destroyed.
    return isActivityFinishing(activity) || isActivityDestroyed(activity);
  }

  public static boolean isFinishingOrDestroyed(Activity activity) {
    return isActivityGone(activity);
  }

  // ---- threads

  public static void runInBackground(Runnable runnable) {
    // Queued on the shared low-priority pool; nothing is returned to the caller.
    background.execute(runnable);
  }

  public static void runOnMainThread(Runnable runnable) {
    // The class lock makes concurrent first calls create a single handler. The runnable is posted
    // to the main looper, so it runs after the current message even when called from the main
    // thread.
    synchronized (AppInfo.class) {
      if (mainHandler == null) {
        mainHandler = new Handler(Looper.getMainLooper());
      }
    }
    mainHandler.post(runnable);
  }
}
