/*
 * Registers two fake share targets for the video share intent, opens the share sheet and taps its
 * first grid item. It checks the sheet's title, the order of the apps, the intent it starts and
 * that it closes. The package manager shadow returns the fake apps only for the exact intent that
 * createVideoShareIntent builds.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The share sheet slides up with the apps that take the video, preferred apps first, and shares
 * to the picked one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSheetTest {

  /**
   * Builds a minimal ResolveInfo for a package. Its activity is named after the package with
   * ".ShareActivity" appended, and its label is given as nonLocalizedLabel, so no resources are
   * needed.
   */
  private static ResolveInfo app(String pkg, String label) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = pkg;
    info.activityInfo.name = pkg + ".ShareActivity";
    info.activityInfo.applicationInfo = new ApplicationInfo();
    info.activityInfo.applicationInfo.packageName = pkg;
    info.nonLocalizedLabel = label;
    return info;
  }

  @Test
  public void sharesTheVideoWithThePickedApp() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ArrayList<Uri> data = new ArrayList<>();
    data.add(Uri.parse("content://com.ixneren.slideshow.provider/files/movie.mp4"));

    Intent query = AppInfo.createVideoShareIntent(activity, data, "My video");
    // Registration order is mail app first; the assertions below show that the sheet reorders the
    // apps.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, app("org.example.mail", "Mail"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, app("com.whatsapp", "WhatsApp"));

    // With an empty URI list, create returns null and shows no sheet.
    assertNull(ShareSheet.create(activity, null, new ArrayList<Uri>(), "Share", "My video",
        ShareSheet.ShareType.VIDEO));
    ShareSheet sheet = ShareSheet.create(activity, null, data, "Share your video", "My video",
        ShareSheet.ShareType.VIDEO);
    assertTrue(sheet.isShowing());
    assertEquals("Share your video",
        ((TextView) sheet.findPanelViewById(ResourceIds.ButtonResourceIds.title)).getText().toString());

    GridView grid = findGrid(sheet);
    assertEquals(2, grid.getAdapter().getCount());
    TextView firstLabel = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(ButtonResourceIds.label);
    // The second registered package is shown first, so the sheet puts preferred apps ahead of the
    // order in which the package manager returned them.
    assertEquals("WhatsApp", firstLabel.getText().toString());

    // Clicking position 0 shares to the first listed app.
    grid.performItemClick(null, 0, 0);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, started.getAction());
    assertEquals("com.whatsapp", started.getComponent().getPackageName());
    assertEquals("video/*", started.getType());
    assertEquals(data.get(0), started.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("My video", started.getStringExtra(Intent.EXTRA_SUBJECT));
    // The sheet closes after starting the share.
    assertFalse(sheet.isShowing());
  }

  /**
   * The app grid is the first child of the sheet's custom container.
   */
  private static GridView findGrid(ShareSheet sheet) {
    android.view.ViewGroup container =
        (android.view.ViewGroup) sheet.findPanelViewById(ResourceIds.ButtonResourceIds.customContainer);
    return (GridView) container.getChildAt(0);
  }
}
