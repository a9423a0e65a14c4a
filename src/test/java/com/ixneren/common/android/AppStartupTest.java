package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.ixneren.common.android.experiments.ExperimentList.ExperimentId;
import com.ixneren.common.android.experiments.Experiments;
import com.ixneren.slideshow.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up that Application.onCreate runs: analytics and reporter, remote config defaults,
 * experiment variants, the installation id, the first installed version and the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void startUpInstallsConfigAnalyticsAndChannel() throws Exception {
    assertTrue(context instanceof Application);
    assertNotNull(AnalyticsHolder.getInstance());
    assertNotNull(ReporterHolder.getReporter());
    // The experiments' remote key has its default from the start-up.
    assertTrue(RemoteConfig.getInstance() instanceof RemoteConfigProvider);
    assertEquals("", RemoteConfig.getInstance().getString("ex_defs"));
    // So do the decoder block list and the Gmail attachment limit of the share warning.
    assertEquals(com.ixneren.common.android.video.VideoSupportVerifier.getConfigKeys()[1],
        RemoteConfig.getInstance().getString("blockedCodecsByMime"));
    assertEquals("20", RemoteConfig.getInstance().getString("gmailMaxAttachmentSizeMB"));

    NotificationChannel channel = ((NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE)).getNotificationChannel("default");
    assertEquals(context.getString(com.ixneren.slideshow.R.string.notification_channel_name),
        channel.getName().toString());

    // The first installed version is written once, on a background thread.
    long deadline = System.currentTimeMillis() + 5000;
    while (AppInitializer.getFirstInstalledVersion(context) == -1 && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertEquals(AppInfo.getVersionCode(context), AppInitializer.getFirstInstalledVersion(context));
  }

  @Test
  public void trackedExperimentKeepsItsVariantAndRemoteOverrideWins() {
    ExperimentId id = ExperimentId.RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS;
    assertTrue(Experiments.getTrackedExperiments().contains(id));
    String variant = Experiments.getVariantForUser(context, id);
    assertTrue(variant.equals("simple_dialog") || variant.equals("one_click_buy"));
    assertEquals(variant, Experiments.getVariantForUser(context, id));

    // A server value in the remote prefs overrides the stored variant.
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString("ex_defs", "{\"RESTRICTION_DIALOG_FUNNEL_CLEAR_TEXTS\":\"forced\"}").commit();
    assertEquals("forced", Experiments.getVariantForUser(context, id));
    // An untracked experiment always gives its default.
    assertEquals("shown_on_load", Experiments.getVariantForUser(context, ExperimentId.DONT_SHOW_INTERSTITIAL_ON_LAUNCH));
  }

  @Test
  public void installationIdIsStableAndAlphanumeric() {
    String id = Installation.getId(context);
    assertTrue(id, id.matches("[A-Za-z0-9]{10}"));
    assertEquals(id, Installation.getId(context));
    assertEquals(id, SupportTagProvider.getTag(context));
  }
}
