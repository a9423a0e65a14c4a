package com.ixneren.common.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A share sheet UI that is useable in a slider.
 */
public class ShareSheet extends SlidingPanel {

  /**
   * Callback type for custom share targets.
   */
  public static interface ShareCallback {
  }

  /**
   * Type of content being shared.
   */
  public static enum ShareType {
    PHOTO,
    VIDEO
  }

  /**
   * Object describing a share target for custom UI or callbacks.
   */
  public static abstract class ShareTarget {
    private String name;
  }

  private ShareSheet(Builder builder) {
    super(builder);
  }

  /**
   * Creates a ShareSheet, that can be opened/closed using a SlidingPanel.
   * @param context The context to create the ShareSheet.
   * @param shareTargets Any custom share targets.
   * @param data The data (file Uri) to eventually send to an app.
   * @param title The title of the ShareSheet.
   * @param emailSubject The subject of the email that will eventually be sent, if any.
   * @param shareType The content type of the thing being shared.
   * @return The ShareSheet.
   */
  public static ShareSheet create(final Activity context, final ShareTarget[] shareTargets,
      ArrayList<Uri> data, String title, final String emailSubject, final ShareType shareType) {
    // With nothing to share, null is returned instead of a sheet, so callers must check for it.
    if (data.isEmpty()) {
      return null;
    }

    Builder builder = new SlidingPanel.Builder(context);
    builder.setCancelable(false);
    builder.setTitle(title);

    // Apps from these packages lead the grid, in this order. YouTube is appended only for video.
    List packages = ListUtils.newList(new String[] {"com.whatsapp",
        "com.google.android.apps.babel", "com.google.android.gm", "com.facebook",
        "com.instagram.android"});
    Intent share = null;
    if (shareType == ShareType.VIDEO) {
      packages.add("com.google.android.youtube");
      share = AppInfo.createVideoShareIntent(context, data, emailSubject);
    } else {
      share = AppInfo.createPhotoShareIntent(context, data, emailSubject);
    }
    final Intent intent = share;

    AppChooserGrid appChooser = new AppChooserGrid(context, share);
    // Assigned before the listener is set, so onAppSelected can dismiss the sheet.
    final ShareSheet sheet;
    appChooser.setPackageNames(
        (String[]) packages.toArray(new String[packages.size()]));
    if (shareTargets != null && shareTargets.length > 0) {
      // Custom share targets are not supported.
      throw new NullPointerException();
    }
    builder.setCustomView(appChooser.create());
    sheet = new ShareSheet(builder);
    appChooser.setListener(new AppChooserGrid.Listener(){

      @Override
      public void onAppSelected(String packageName, String className) {
        // Makes the shared intent explicit for the chosen activity. The same intent object is
        // reused on every selection.
        intent.setClassName(packageName, className);

        AnalyticsHolder.getInstance().trackUserEventWithParams("shareUsing", packageName);
        KpiAnalytics.getLogger().trackShare(packageName, shareType.name());
        context.startActivity(intent);
        sheet.dismiss();
      }

      @Override
      public void onCustomSelected(int position) {
        ShareTarget t = shareTargets[position];
        String shareTag = t.name != null ? t.name : "custom";
        AnalyticsHolder.getInstance().trackUserEventWithParams("shareUsing", shareTag);
        KpiAnalytics.getLogger().trackShare(shareTag, shareType.name());
        // Custom share targets have no handler.
        throw new NullPointerException();
      }
    });

    return sheet;
  }
}
