package quizzes;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.photosuite.games.quiz.model.Quiz;
import com.ixneren.photosuite.games.quiz.model.Quizzes;

import levels.CatalogParser;
import levels.LevelCatalog;
import levels.RemoteRepository;

/**
 * The picture quizzes: a Quizzes catalog from the quiz server (RemoteConfig
 * "quiz_json_filename"), filtered by the device language, with the player's progress.
 */
public class QuizManager extends RemoteRepository {

  private static QuizManager instance;

  private QuizManager(Context appContext, CatalogParser parser, String configurationFile) {
    super(appContext, parser, "quiz", configurationFile, null);
  }

  /**
   * A lazy singleton like DiffGameRepository's; the first call fixes the catalog URL.
   */
  public static QuizManager getInstance(Context context) {
    if (instance == null) {
      CatalogParser parser = new CatalogParser() {
        @Override
        public LevelCatalog parse(String json) {
          Quizzes quizzes = new Gson().fromJson(json, Quizzes.class);
          quizzes.applyFilters();
          return quizzes;
        }
      };
      instance = new QuizManager(context.getApplicationContext(), parser,
          RemoteConfig.get().getString("quiz_json_filename"));
    }
    return instance;
  }

  /**
   * The remote config default of the quiz catalog: the quiz folder of the local stand-in server
   * (stubs/com/ixneren/stubserver, run on port 8089).
   */
  public static String[] getRemoteConfigDefaultValues() {
    return new String[] {"quiz_json_filename", "http://localhost:8089/quiz/quizzes.json"};
  }

  public boolean isLoaded() {
    return isReady();
  }

  public Quiz getQuiz(String quizId) {
    return (Quiz) getLevel(quizId);
  }

  public boolean hasQuiz(String quizId) {
    return getLevel(quizId) != null;
  }

  public boolean hasNextQuiz() {
    return hasLevels();
  }

  public Quiz getNextQuiz() {
    return (Quiz) getNextLevel();
  }

  public void onQuizStarted(String quizId) {
    onLevelStarted(quizId);
  }

  public void onQuestionAnswered(String quizId, int questionIndex) {
    AnalyticsHolder.getInstance().logEvent("quizQuestionAnswered", quizId, String.valueOf(questionIndex));
  }

  public void onQuizCompleted(String quizId) {
    markLevelCompleted(quizId);
  }

  public void onQuizShared(String quizId, String target) {
    onLevelShared(quizId, target);
  }
}
