/*
 * Plays the spot-the-difference game end to end under Robolectric, against a StubServer that
 * serves two levels from a temporary folder; the game finds the level list through a remotePrefs
 * value naming the server's URL. Each test starts from a new DiffGameRepository singleton that has
 * loaded the list, starts DiffGameActivity and waits until the game panel shows and the left image
 * has a bitmap and a size. Taps are given as fractions of the bitmap and mapped onto the view
 * through its image matrix. Timers run by idling the main looper for set durations, and
 * DiffImageView's private marks and highlight are read by reflection.
 */
package com.ixneren.photosuite.games.diffgame;

import static com.ixneren.photosuite.games.GameData.runUntil;
import static com.ixneren.testing.Touches.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixneren.photosuite.games.GameData;
import com.ixneren.slideshow.R;
import com.ixneren.stubserver.StubServer;
import com.ixneren.testing.Views;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Spot the difference, with levels served by the local stand-in server: finding, missing and
 * winning, running out of time, zooming, sharing and a failed image download.
 */
@RunWith(RobolectricTestRunner.class)
public class DiffGameActivityTest {
  /**
   * A new folder for each test, used as the root the server serves from.
   */
  @Rule public TemporaryFolder serverFolder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private StubServer server;
  /**
   * Kept so that a stopped server can be started again at the same address.
   */
  private int port;

  @Before
  public void serveLevels() throws Exception {
    File dir = new File(serverFolder.getRoot(), "diffgame");
    // Each level's two images are the same plain colour, so the differences exist only as the
    // points in the JSON.
    GameData.writeImage(new File(dir, "l1a.png"), 400, 200, 0x3366cc);
    GameData.writeImage(new File(dir, "l1b.png"), 400, 200, 0x3366cc);
    GameData.writeImage(new File(dir, "l2a.png"), 400, 200, 0xcc6633);
    GameData.writeImage(new File(dir, "l2b.png"), 400, 200, 0xcc6633);
    // L1 has priority 10, 90 seconds and two points at (0.25, 0.5) and (0.75, 0.5); L2 has
    // priority 5, 30 seconds and one point at the centre.
    GameData.writeText(new File(dir, "diffgames.json"), "{\"diffGames\":["
        + "{\"levelId\":\"L2\",\"priority\":5,\"availableTimeInSeconds\":30,\"imageUrls\":[\"l2a.png\",\"l2b.png\"],"
        + "\"diffPoints\":[{\"id\":\"q1\",\"x\":0.5,\"y\":0.5}]},"
        + "{\"levelId\":\"L1\",\"priority\":10,\"availableTimeInSeconds\":90,\"imageUrls\":[\"l1a.png\",\"l1b.png\"],"
        + "\"diffPoints\":[{\"id\":\"p1\",\"x\":0.25,\"y\":0.5},{\"id\":\"p2\",\"x\":0.75,\"y\":0.5}]}]}");
    server = StubServer.start(serverFolder.getRoot(), 0);
    // The port is taken as the digits of the base URL.
    port = Integer.parseInt(server.getBaseUrl().replaceAll("\\D", ""));
    // The setting that points the game at the server (a remote config value).
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString("diffgame_json_filename", server.getBaseUrl() + "diffgame/diffgames.json").commit();
    GameData.resetInstance(DiffGameRepository.class);
    // The singleton is cleared and the test waits until the new one is available, so no test sees
    // levels loaded by another.
    runUntil(() -> DiffGameRepository.getInstance(context).isAvailable());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private DiffGameActivity start(Intent intent) throws Exception {
    DiffGameActivity activity = Robolectric.buildActivity(DiffGameActivity.class, intent).setup().get();
    DiffImageView left = activity.findViewById(R.id.diffgame_left_image);
    // Waits for a bitmap and a laid-out width, which tap needs to map fractions onto the view.
    runUntil(() -> activity.findViewById(R.id.diffgame_game_panel).getVisibility() == View.VISIBLE
        && left.getBitmap() != null && left.getWidth() > 0);
    return activity;
  }

  private DiffGameActivity start() throws Exception {
    return start(new Intent(context, DiffGameActivity.class));
  }

  private static String text(DiffGameActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString().trim();
  }

  private static int number(DiffGameActivity activity, int id) {
    return Integer.parseInt(text(activity, id));
  }

  /** Where the image point (fractions of the bitmap) is on the view. */
  private static float[] onView(DiffImageView view, float fx, float fy) {
    // For the 400 x 200 images, (0.25, 0.5) is bitmap point (100, 100) before the matrix maps it
    // to view coordinates.
    float[] p = {fx * view.getBitmap().getWidth(), fy * view.getBitmap().getHeight()};
    view.getImageMatrix().mapPoints(p);
    return p;
  }

  private static void tap(DiffImageView view, float fx, float fy) {
    float[] p = onView(view, fx, fy);
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, p));
    view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, p));
    // Both events share one down time, and idling runs the work that the touch posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static int markedPoints(DiffImageView view) throws ReflectiveOperationException {
    Field points = DiffImageView.class.getDeclaredField("points");
    points.setAccessible(true);
    // The size of the private points list is the number of marks on that view.
    return ((List<?>) points.get(view)).size();
  }

  private static Object highlight(DiffImageView view) throws ReflectiveOperationException {
    Field highlight = DiffImageView.class.getDeclaredField("highlightPoint");
    highlight.setAccessible(true);
    return highlight.get(view);
  }

  private static float scale(DiffImageView view) {
    float[] values = new float[9];
    view.getImageMatrix().getValues(values);
    // The x scale of the image matrix is read as the zoom level.
    return values[Matrix.MSCALE_X];
  }

  private DiffGameActivity winFirstLevel() throws Exception {
    DiffGameActivity activity = start();
    DiffImageView left = activity.findViewById(R.id.diffgame_left_image);
    // start() without a level id gets L1, so these two taps find both of its differences.
    tap(left, 0.25f, 0.5f);
    tap(left, 0.75f, 0.5f);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.diffgame_result_scroll).getVisibility());
    return activity;
  }

  @Test
  public void differencesFoundAreMarkedAndScoredMissesCostAndFindingAllWins() throws Exception {
    // Without a level id the repository serves the level with the highest priority.
    DiffGameActivity activity = start();
    DiffImageView left = activity.findViewById(R.id.diffgame_left_image);
    DiffImageView right = activity.findViewById(R.id.diffgame_right_image);
    assertEquals("0 / 2", text(activity, R.id.diffgame_found_count));

    int secondsLeft = number(activity, R.id.diffgame_timer);
    tap(left, 0.25f, 0.5f);
    assertEquals("1 / 2", text(activity, R.id.diffgame_found_count));
    // A find adds the seconds left on the timer to the score and marks both images.
    assertEquals(secondsLeft, number(activity, R.id.diffgame_score));
    assertEquals(1, markedPoints(left));
    assertEquals(1, markedPoints(right));

    // A tap far from every difference is a miss: a marker where it was tapped, 3 points less.
    tap(right, 0.5f, 0.1f);
    assertEquals("1 / 2", text(activity, R.id.diffgame_found_count));
    assertEquals(secondsLeft - 3, number(activity, R.id.diffgame_score));
    // The miss is highlighted only on the tapped image, and 1.6 seconds later the highlight is
    // gone.
    assertNotNull(highlight(right));
    assertNull(highlight(left));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    assertNull(highlight(right));

    // A found difference counts once.
    tap(left, 0.25f, 0.5f);
    // The mark count stays at 1, though the final score below still charges this tap 3 points.
    assertEquals(1, markedPoints(left));

    int secondsLeftNow = number(activity, R.id.diffgame_timer);
    tap(left, 0.75f, 0.5f);
    assertEquals("2 / 2", text(activity, R.id.diffgame_found_count));
    // The score sums the seconds left at each find and takes 3 for each of the two penalised taps:
    // with 90 and 88 seconds, 90 − 3 − 3 + 88 = 172.
    int score = secondsLeft - 3 - 3 + secondsLeftNow;
    assertEquals(View.VISIBLE, activity.findViewById(R.id.diffgame_result_scroll).getVisibility());
    assertEquals("Score: " + score, text(activity, R.id.diffgame_final_score));
    assertEquals("Perfect!", text(activity, R.id.diffgame_rank));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.diffgame_trophy).getVisibility());

    // The won level is completed: the next level is the other one, its first image on the button.
    View startAnother = activity.findViewById(R.id.diffgame_start_another);
    // The start-another button shows once the loading view is gone, and it opens L2, with one
    // difference and a score starting at 0.
    runUntil(() -> activity.findViewById(R.id.diffgame_loading).getVisibility() == View.GONE);
    assertEquals(View.VISIBLE, startAnother.getVisibility());
    startAnother.performClick();
    runUntil(() -> activity.findViewById(R.id.diffgame_game_panel).getVisibility() == View.VISIBLE);
    assertEquals("0 / 1", text(activity, R.id.diffgame_found_count));
    assertEquals("0", text(activity, R.id.diffgame_score));
  }

  @Test
  public void theFirstOpenAfterTheAppStartsShowsTheFirstLevel() throws Exception {
    // The app starts (again, now that the levels' server is set); the game opens after its load.
    GameData.resetInstance(DiffGameRepository.class);
    ((Application) context).onCreate();
    // hasLoaded does not create the singleton, so this waits for the load that the app start
    // itself began.
    runUntil(() -> GameData.hasLoaded(DiffGameRepository.class));
    assertEquals("0 / 2", text(start(), R.id.diffgame_found_count));
  }

  @Test
  public void whenTimeRunsOutTheRoundEndsAndCanBePlayedAgain() throws Exception {
    // The "lvlid" extra picks L2, which has 30 seconds.
    DiffGameActivity activity = start(new Intent(context, DiffGameActivity.class).putExtra("lvlid", "L2"));
    assertEquals("0 / 1", text(activity, R.id.diffgame_found_count));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals(View.GONE, activity.findViewById(R.id.diffgame_result_scroll).getVisibility());
    // After 20 of the 30 seconds the round is still on; after 31 it has ended with no difference
    // found.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.diffgame_result_scroll).getVisibility());
    assertEquals("Score: 0", text(activity, R.id.diffgame_final_score));
    assertEquals("Keep looking next time", text(activity, R.id.diffgame_rank));
    assertEquals(View.GONE, activity.findViewById(R.id.diffgame_trophy).getVisibility());

    activity.findViewById(R.id.diffgame_start_again).performClick();
    runUntil(() -> activity.findViewById(R.id.diffgame_game_panel).getVisibility() == View.VISIBLE);
    assertEquals("0 / 1", text(activity, R.id.diffgame_found_count));
    // The restarted round's timer shows 29, one below the level's 30 seconds.
    assertEquals(30, number(activity, R.id.diffgame_timer) + 1);
  }

  @Test
  public void pinchZoomsAndDragPansBothImagesAndTapsStillHit() throws Exception {
    DiffGameActivity activity = start();
    DiffImageView left = activity.findViewById(R.id.diffgame_left_image);
    DiffImageView right = activity.findViewById(R.id.diffgame_right_image);
    float fit = scale(left);
    float cx = left.getWidth() / 2f;
    float cy = left.getHeight() / 2f;

    long down = SystemClock.uptimeMillis();
    left.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[] {cx - 20, cy}));
    // Pointer index 1 is packed into the action, so this event is the second finger going down.
    int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    left.dispatchTouchEvent(event(down, secondDown, new float[] {cx - 20, cy}, new float[] {cx + 20, cy}));
    // The fingers go from 40 to 60 pixels apart around the centre, a ratio of 1.5, so the scale
    // must be 1.5 times the fitted one on both images.
    left.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[] {cx - 30, cy}, new float[] {cx + 30, cy}));
    int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    left.dispatchTouchEvent(event(down, secondUp, new float[] {cx - 30, cy}, new float[] {cx + 30, cy}));
    left.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[] {cx - 30, cy}));
    assertEquals(fit * 1.5f, scale(left), 0.01f);
    assertEquals(scale(left), scale(right), 0.0001f);

    // Zooming in keeps the centre; a drag to the right brings the left part of the image in.
    float before = onView(left, 0.25f, 0.5f)[0];
    down = SystemClock.uptimeMillis();
    left.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[] {cx, cy}));
    left.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[] {cx + 40, cy}));
    left.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[] {cx + 40, cy}));
    // A 40-pixel drag must move the image point by 40 pixels, and both images by the same amount.
    assertEquals(before + 40, onView(left, 0.25f, 0.5f)[0], 0.5f);
    assertEquals(onView(left, 0.25f, 0.5f)[0], onView(right, 0.25f, 0.5f)[0], 0.01f);

    // tap maps through the current matrix, so after the zoom and pan a tap on the right image at
    // the first difference still finds it.
    tap(right, 0.25f, 0.5f);
    assertEquals("1 / 2", text(activity, R.id.diffgame_found_count));
  }

  @Test
  public void theResultIsSharedToAnInstalledAppOrThroughTheShareSheet() throws Exception {
    GameData.installWhatsApp(context);

    DiffGameActivity activity = winFirstLevel();
    // The installed app's label shows on the in-app share button.
    assertEquals("WhatsApp", text(activity, R.id.diffgame_share_app_label));
    activity.findViewById(R.id.diffgame_share_in_app).performClick();
    Intent shared = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.whatsapp", shared.getPackage());
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    // The text must end with the encoded link parameter naming L1, the level that was won.
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("scoompaLink%3DL1"));
    Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", image.getScheme());

    // More options: the share sheet, with the apps that take the image.
    GameData.addMailApp(activity, image);
    activity.findViewById(R.id.diffgame_more_share_options).performClick();
    GridView apps = Views.findAll(activity.getWindow().getDecorView(), GridView.class).get(0);
    // Picks the first app in the sheet's grid, which must start the mail app with the same image.
    apps.performItemClick(null, 0, 0);
    Intent picked = shadowOf(activity).getNextStartedActivity();
    assertEquals("org.example.mail", picked.getComponent().getPackageName());
    assertEquals(image, picked.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void aFailedDownloadOffersRetryAndQuit() throws Exception {
    server.stop();
    // With the server stopped the level download fails, and an error dialog shows over the
    // pre-game panel.
    DiffGameActivity activity = Robolectric.buildActivity(DiffGameActivity.class,
        new Intent(context, DiffGameActivity.class)).setup().get();
    runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.diffgame_pre_game_panel).getVisibility());

    server = StubServer.start(serverFolder.getRoot(), port);
    // The positive button retries against the restarted server, and the game starts.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    DiffImageView left = activity.findViewById(R.id.diffgame_left_image);
    runUntil(() -> activity.findViewById(R.id.diffgame_game_panel).getVisibility() == View.VISIBLE
        && left.getBitmap() != null);

    // Quit leaves the game.
    server.stop();
    // Cleared so that the latest dialog can only belong to the second activity.
    ShadowAlertDialog.reset();
    DiffGameActivity other = Robolectric.buildActivity(DiffGameActivity.class,
        new Intent(context, DiffGameActivity.class).putExtra("lvlid", "L2")).setup().get();
    runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    // The negative button quits, which finishes the activity.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(other.isFinishing());
  }
}
