/*
 * Quiz colour ids for a correct answer, a wrong answer and a highlight; they are ids resolved
 * through the app's resources.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * Colour ids read through AppResources.Colors.
 */
public abstract class Colors {
  public static final int answer_correct = R.color.quiz_answer_correct;
  public static final int answer_wrong = R.color.quiz_answer_wrong;
  public static final int highlight = R.color.quiz_highlight;
}
