/*
 * Tests the picture quiz end to end against a StubServer that serves three quizzes from a
 * temporary folder. Setup writes the images and the quiz JSON, starts the server, points the
 * remote preference at it, then rebuilds QuizManager and waits for it to load. Each test starts
 * QuizActivity for a quiz id. Where answers must be ready, a test waits for the first answer view
 * to become visible, then taps views and advances the main looper by fixed times for the delayed
 * steps.
 */
package com.ixneren.photosuite.games.quiz;

import static com.ixneren.photosuite.games.GameData.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixneren.photosuite.games.GameData;
import com.ixneren.slideshow.R;
import com.ixneren.stubserver.StubServer;
import com.ixneren.testing.Views;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import quizzes.QuizManager;

/**
 * The picture quiz, with quizzes served by the local stand-in server: answering right and wrong,
 * the result, sharing it, and a failed image download.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
  @Rule public TemporaryFolder serverFolder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private StubServer server;
  private int port;

  private static String question(String image, String answer, String... others) {
    // Builds one question's JSON. For example, question("owl.png", "Owl", "Hen") yields the
    // correct answer Owl, its answer image "a_owl.png" and otherAnswers [{"text":"Hen"}].
    StringBuilder json = new StringBuilder("{\"questionTitle\":{\"text\":\"Who?\"},\"questionImageUrl\":\"" + image
        + "\",\"correctAnswer\":{\"answer\":{\"text\":\"" + answer + "\"},\"answerImageUrl\":\"a_" + image
        + "\",\"centerX\":0.3,\"centerY\":0.4,\"scale\":2,\"alpha\":0.5},\"otherAnswers\":[");
    // A comma goes before every wrong answer except the first, so the array stays valid JSON, even
    // with no others.
    for (int i = 0; i < others.length; i++) {
      json.append(i > 0 ? "," : "").append("{\"text\":\"").append(others[i]).append("\"}");
    }
    return json.append("]}").toString();
  }

  @Before
  public void serveQuizzes() throws Exception {
    File dir = new File(serverFolder.getRoot(), "quiz");
    // Each question image gets a partner with the "a_" prefix, which matches the answerImageUrl
    // that question() writes.
    for (String image : new String[] {"cat.png", "owl.png", "rome.png"}) {
      GameData.writeImage(new File(dir, image), 400, 300, 0x808080);
      GameData.writeImage(new File(dir, "a_" + image), 400, 300, 0x404040);
    }
    // Three quizzes are served. q2 "Cities" has a priority, q1 "Animals" has a German title, and
    // q3 carries filterLanguages "de". The first test relies on q3 being absent and on Cities
    // coming after Animals.
    GameData.writeText(new File(dir, "quizzes.json"), "{\"quizzes\":["
        + "{\"quizId\":\"q2\",\"title\":{\"text\":\"Cities\"},\"priority\":50,\"questions\":["
        + question("rome.png", "Rome", "Oslo", "Lima") + "]},"
        + "{\"quizId\":\"q1\",\"title\":{\"text\":\"Animals\",\"translations\":{\"de\":\"Tiere\"}},\"questions\":["
        + question("cat.png", "Cat", "Dog", "Cow", "Fox") + "," + question("owl.png", "Owl", "Hen") + "]},"
        + "{\"quizId\":\"q3\",\"title\":{\"text\":\"Fußball\"},\"filterLanguages\":\"de\",\"questions\":["
        + question("cat.png", "Katze", "Hund") + "]}]}");
    server = StubServer.start(serverFolder.getRoot(), 0);
    // Only the digits of the base URL are kept as the port. The failed-download test restarts the
    // server on this port so that the URLs already handed out still reach it.
    port = Integer.parseInt(server.getBaseUrl().replaceAll("\\D", ""));
    // The setting that points the quizzes at the server (a remote config value).
    context.getSharedPreferences("remotePrefs", Context.MODE_PRIVATE).edit()
        .putString("quiz_json_filename", server.getBaseUrl() + "quiz/quizzes.json").commit();
    // The preference must be written before the singleton is rebuilt, so that the fresh
    // QuizManager loads from this server; runUntil then blocks until it reports loaded.
    GameData.resetInstance(QuizManager.class);
    runUntil(() -> QuizManager.getInstance(context).isLoaded());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private ActivityController<QuizActivity> start(String quizId) {
    // setup() drives the activity through create, start and resume; the "qid" extra selects the
    // quiz.
    return Robolectric.buildActivity(QuizActivity.class,
        new Intent(context, QuizActivity.class).putExtra("qid", quizId)).setup();
  }

  private static void waitForAnswers(QuizActivity activity) throws InterruptedException {
    // The first answer view stays invisible until the question is ready; when the image download
    // fails it remains INVISIBLE, as the last test checks.
    runUntil(() -> activity.answerViews[0].getVisibility() == View.VISIBLE);
  }

  /**
   * With matching true, returns the first view showing the text; with false, the first that
   * doesn't. Because it throws when none fits, a bare call also asserts that an answer is shown.
   */
  private static TextView answer(QuizActivity activity, String text, boolean matching) {
    for (TextView view : activity.answerViews) {
      if (view.getText().toString().equals(text) == matching) {
        return view;
      }
    }
    throw new AssertionError("no answer " + text);
  }

  private static String text(QuizActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private int background(View view) {
    // This assumes the answer background is a plain ColorDrawable; any other drawable throws
    // ClassCastException.
    return ((ColorDrawable) view.getBackground()).getColor();
  }

  @Test
  public void rightAndWrongAnswersAreScoredAndTheResultFollows() throws Exception {
    // The quiz for another language is filtered out.
    assertFalse(QuizManager.getInstance(context).hasQuiz("q3"));

    ActivityController<QuizActivity> controller = start("q1");
    QuizActivity activity = controller.get();
    waitForAnswers(activity);
    assertEquals("Animals", text(activity, R.id.quiz_title));
    // The correct answer and two of the three others.
    TextView right = answer(activity, "Cat", true);
    right.performClick();
    assertEquals(context.getColor(R.color.quiz_answer_correct), background(right));
    // The next question follows 800 ms later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    waitForAnswers(activity);
    // Two wrong answers here: the third option is empty.
    answer(activity, "Owl", true);
    answer(activity, "", true);

    TextView wrong = answer(activity, "Hen", true);
    // Owl is right here, so tapping Hen is the one wrong answer; the score below is Cat right plus
    // Hen wrong, 1/2.
    wrong.performClick();
    assertEquals(context.getColor(R.color.quiz_answer_wrong), background(wrong));
    // A second tap is ignored.
    answer(activity, "Owl", true).performClick();
    // This gives the delay after the last answer time to pass so the result screen replaces the
    // question.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));

    assertEquals(View.VISIBLE, activity.findViewById(R.id.quiz_result_scroll).getVisibility());
    assertEquals("You got 1/2 right", text(activity, R.id.quiz_result_score));
    assertEquals("Not bad", text(activity, R.id.quiz_result_headline));
    // The result icon is GONE for a partial score and VISIBLE for a perfect one, as the Cities
    // round checks at the end.
    assertEquals(View.GONE, activity.findViewById(R.id.quiz_result_icon).getVisibility());
    Bundle state = new Bundle();
    // After Cat then Hen, saveInstanceState stores "sw" under the key "as".
    controller.saveInstanceState(state);
    assertEquals("sw", state.getString("as"));

    // The next quiz is previewed; tapping one of its answers plays it with that answer chosen.
    View next = activity.findViewById(R.id.quiz_next_quiz_panel);
    assertEquals("Cities", ((TextView) next.findViewById(R.id.quiz_title)).getText().toString());
    TextView rome = null;
    // This scans all three answer slots of the preview, so Rome is found wherever it was placed;
    // if it is missing, rome stays null and the click throws.
    for (int id : new int[] {R.id.answer_1, R.id.answer_2, R.id.answer_3}) {
      if (((TextView) next.findViewById(id)).getText().toString().equals("Rome")) {
        rome = next.findViewById(id);
      }
    }
    rome.performClick();
    waitForAnswers(activity);
    assertEquals("Cities", text(activity, R.id.quiz_title));
    // No further tap is needed, because the tap in the preview already answered; these idles only
    // let the delayed steps run until the result shows 1/1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    assertEquals("You got 1/1 right", text(activity, R.id.quiz_result_score));
    assertEquals("Perfect!", text(activity, R.id.quiz_result_headline));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.quiz_result_icon).getVisibility());
  }

  @Test
  public void theFirstOpenAfterTheAppStartsShowsTheFirstQuestion() throws Exception {
    // The app starts (again, now that the quiz server is set); the quiz opens after its load.
    GameData.resetInstance(QuizManager.class);
    ((Application) context).onCreate();
    // Application.onCreate starts its own load; the test waits for it before opening the quiz, so
    // the quiz opens on loaded data.
    runUntil(() -> GameData.hasLoaded(QuizManager.class));
    QuizActivity activity = start("q1").get();
    waitForAnswers(activity);
    assertEquals("Animals", text(activity, R.id.quiz_title));
  }

  @Test
  public void turningTheDeviceWhileTheQuizzesCannotLoadKeepsTheScreen() throws Exception {
    // A first start without the network: no quizzes, none kept from before.
    server.stop();
    GameData.resetInstance(QuizManager.class);
    // The cached catalog file is deleted too, so nothing from an earlier load can fill in while
    // the server is down.
    new File(context.getFilesDir(), "quiz/catalog.json").delete();
    ActivityController<QuizActivity> controller = start("q1");
    assertFalse(QuizManager.getInstance(context).isLoaded());
    // recreate() replays a configuration change while loading still fails; the activity must
    // survive it rather than finish.
    controller.recreate();
    assertFalse(controller.get().isFinishing());
  }

  @Test
  public void theResultIsSharedToAnInstalledAppOrThroughTheShareSheet() throws Exception {
    GameData.installWhatsApp(context);

    QuizActivity activity = start("q2").get();
    waitForAnswers(activity);
    // The share card bitmap is built separately, so the test waits for it before answering, or the
    // share buttons could run without it.
    runUntil(() -> activity.shareBitmap != null);
    answer(activity, "Rome", true).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.quiz_result_scroll).getVisibility());

    assertEquals("WhatsApp", text(activity, R.id.quiz_share_app_label));
    activity.findViewById(R.id.quiz_share_app_button).performClick();
    Intent shared = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.whatsapp", shared.getPackage());
    // The link's own query is URL-encoded inside the text ("%3D" is "="), so the checks match the
    // encoded form; the text ends with the quiz id q2.
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("utm_source%3Dquiz_share"));
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("scoompaLink%3Dq2"));
    Uri card = shared.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(card.getPath().endsWith("quizShare.jpg"));
    // The card is written to quizShare.jpg in the external cache, and the stream URI points at
    // that file.
    assertTrue(new File(activity.getExternalCacheDir(), "quizShare.jpg").length() > 0);

    GameData.addMailApp(activity, card);
    activity.findViewById(R.id.quiz_share_more_button).performClick();
    // The more button opens a chooser whose first GridView item is the mail app that addMailApp
    // registered for the card URI.
    Views.findAll(activity.getWindow().getDecorView(), GridView.class).get(0).performItemClick(null, 0, 0);
    Intent picked = shadowOf(activity).getNextStartedActivity();
    assertEquals("org.example.mail", picked.getComponent().getPackageName());
    assertEquals(card, picked.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void aFailedImageDownloadTurnsTheImageIntoARetryButton() throws Exception {
    server.stop();
    QuizActivity activity = start("q2").get();
    // With the server down, the image download fails and the image becomes clickable, which marks
    // it as a retry button; meanwhile the answers stay hidden and disabled.
    runUntil(() -> activity.quizImageView.isClickable());
    assertEquals(View.INVISIBLE, activity.answerViews[0].getVisibility());
    assertFalse(activity.answersEnabled);

    server = StubServer.start(serverFolder.getRoot(), port);
    // The server is back on the old port, so the retry tap downloads the image; afterwards the
    // answers are enabled and the image stops being clickable.
    activity.quizImageView.performClick();
    waitForAnswers(activity);
    assertTrue(activity.answersEnabled);
    assertFalse(activity.quizImageView.isClickable());
  }
}
