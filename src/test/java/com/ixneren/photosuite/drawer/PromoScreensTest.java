/*
 * Robolectric tests of the promotion screens, run with native graphics so drawing produces real
 * pixels. Each movie test builds the activity and lets its MoviePlayerView run until a drawn frame
 * has painted pixels. It then feeds onFrameDrawn chosen frame times to check the call-to-action
 * button's background, and clicks that button and the close button. The generic promo is checked
 * with an intent that names a package, where it opens the store and finishes, and with one that
 * names none, where it finishes having started nothing. Shared helpers advance the main looper,
 * count painted pixels, read a view's background resource and check the store intent.
 */
package com.ixneren.photosuite.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.slideshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoScreensTest {

  private static void idle(long millis) {
    // Advances the paused main looper's clock by millis, running whatever was posted for that
    // span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Draws the player once and counts the pixels the movie painted. */
  private static int paintedPixels(MoviePlayerView player) {
    // A fresh bitmap is fully transparent, so any pixel with alpha above zero was drawn by the
    // player.
    Bitmap frame = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
    player.draw(new Canvas(frame));
    int painted = 0;
    // Only every second column and row is sampled, a quarter of the pixels (50 by 50 of a 100 by
    // 100 view), which is enough to see whether anything was drawn.
    for (int x = 0; x < frame.getWidth(); x += 2) {
      for (int y = 0; y < frame.getHeight(); y += 2) {
        int c = frame.getPixel(x, y);
        if (Color.alpha(c) > 0) {
          painted++;
        }
      }
    }
    return painted;
  }

  private static int backgroundResource(View view) {
    // The shadow records which drawable resource the background was created from, which tells the
    // normal button from the highlighted one.
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  /** Lets the movie play, on its real-time clock, until a frame shows something. */
  private static boolean rendersAFrame(MoviePlayerView player) {
    // Runs up to 30 rounds, about three seconds of real time at most. Each round sleeps so the
    // movie's real-time clock moves, then idles the looper so posted redraws run.
    for (int i = 0; i < 30; i++) {
      if (paintedPixels(player) > 0) {
        return true;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Turns an interruption into a test failure.
        throw new AssertionError(e);
      }
      idle(100);
    }
    return false;
  }

  private static void assertOpensStoreFor(Activity activity, IxnerenAppInfo app) {
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // Only the package id is checked, not the rest of the store URL.
    assertTrue(store.getDataString().contains("id=" + app.getPackageName()));
  }

  @Test
  public void faceEditorPromoPlaysItsMovieHighlightsOpenNearTheEndAndOpensTheStore() {
    FaceEditorPromoActivity activity = Robolectric.buildActivity(FaceEditorPromoActivity.class).setup().get();
    // Lets work posted during setup run before the player is looked up.
    idle(100);
    MoviePlayerView player = activity.findViewById(R.id.movie_player);
    assertTrue(rendersAFrame(player));
    View open = activity.findViewById(R.id.open_button);
    assertEquals(R.drawable.promo_button, backgroundResource(open));
    // The player reports each frame's time; the button lights up while the logo wobbles.
    activity.onFrameDrawn(player, 24000);
    assertEquals(R.drawable.promo_button_highlighted, backgroundResource(open));
    activity.onFrameDrawn(player, 25000);
    assertEquals(R.drawable.promo_button, backgroundResource(open));

    open.performClick();
    assertOpensStoreFor(activity, IxnerenAppInfo.FACE_EDITOR);
    activity.findViewById(R.id.close_button).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void faceChangerPromoPlaysItsMovieHighlightsDownloadNearTheEndAndOpensTheStore() {
    FaceChanger2PromoActivity activity = Robolectric.buildActivity(FaceChanger2PromoActivity.class).setup().get();
    idle(100);
    MoviePlayerView player = activity.findViewById(R.id.movie_player);
    assertTrue(rendersAFrame(player));
    View download = activity.findViewById(R.id.download_button);
    activity.onFrameDrawn(player, 21500);
    assertEquals(R.drawable.download_button_highlighted, backgroundResource(download));

    download.performClick();
    assertOpensStoreFor(activity, IxnerenAppInfo.FACE_CHANGER2);
    activity.findViewById(R.id.close_button).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void genericPromoWithoutAnOfferOpensTheStoreForThePackageAndCloses() {
    // The package to promote goes in the extra etpn. No offer is set up, so the activity goes
    // straight to the store.
    Intent intent = new Intent().putExtra("etpn", IxnerenAppInfo.COLLAGE_MAKER.getPackageName());
    GenericPromoActivity activity = Robolectric.buildActivity(GenericPromoActivity.class, intent).setup().get();
    assertOpensStoreFor(activity, IxnerenAppInfo.COLLAGE_MAKER);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void genericPromoWithoutAPackageClosesWithoutOpeningTheStore() {
    // Only create runs, because with no package the activity finishes in onCreate; start and
    // resume are not needed to check that.
    GenericPromoActivity activity = Robolectric.buildActivity(GenericPromoActivity.class, new Intent()).create().get();
    assertTrue(activity.isFinishing());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void collagePromoMakesItsMovieFromSamplePhotosHighlightsInstallAndOpensTheStore() {
    // No idle call comes before the frame check, because rendersAFrame idles the looper itself.
    PhotoPrineTroPromoActivity activity = Robolectric.buildActivity(PhotoPrineTroPromoActivity.class).setup().get();
    MoviePlayerView player = activity.findViewById(R.id.movie_player);
    // Without recent photos the collages are made of the two bundled samples.
    assertTrue(rendersAFrame(player));
    View install = activity.findViewById(R.id.install_button);
    activity.onFrameDrawn(player, 13500);
    assertEquals(R.drawable.prinetro_install_button_highlighted, backgroundResource(install));

    install.performClick();
    assertOpensStoreFor(activity, IxnerenAppInfo.COLLAGE_MAKER);
    activity.findViewById(R.id.close_button).performClick();
    assertTrue(activity.isFinishing());
  }
}
