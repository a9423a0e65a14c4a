/*
 * Raw resource ids of the quiz sounds: a clap, a correct answer and a wrong answer.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * Raw sound ids read through AppResources.SoundIds.
 */
public abstract class SoundIds {
  public static final int SOUND_Q_CLAP = R.raw.quiz_clap;
  public static final int SOUND_Q_CORRECT = R.raw.quiz_correct;
  public static final int SOUND_Q_WRONG = R.raw.quiz_wrong;
}
