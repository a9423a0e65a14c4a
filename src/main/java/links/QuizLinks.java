package links;

import android.content.Context;

import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AppInfo;
import com.ixneren.photosuite.games.quiz.model.Quiz;

/**
 * Links that open a quiz.
 */
public final class QuizLinks {
  private QuizLinks() {
  }

  /**
   * The app's store page with the quiz id in the referrer, as in the quiz's share link.
   */
  public static String getAppLinkUrl(Context context, Quiz quiz) {
    return AppInfo.getPlayStoreUrl(AppInfo.getPackageId(context)) + "&referrer=utm_source%3D"
        + AdPlacement.QUIZ_SHARE.getUtmSource() + "%26scoompaLink%3D" + quiz.getQuizId();
  }
}
