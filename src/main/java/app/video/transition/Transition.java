/*
 * Base type for slide transitions. Each subclass carries a name and a resource id, and declares
 * how the outgoing slide's motion ends and the incoming slide's begins. It writes its own
 * keyframes and clips into a timeline in apply. Callers get the timing from getDuration and
 * getPreludeDuration, both computed from the slide length.
 */
package app.video.transition;

import android.content.Context;

import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import java.util.Random;

public abstract class Transition {
  public enum ExitMotion {
    DO_NOT_MOVE,
    FREEZE_BEFORE_TRANSITION_STARTS,
    KEEP_MOVING_UNTIL_TRANSITION_ENDS
  };

  public enum EntryMotion {
    DO_NOT_MOVE,
    START_MOVING_IMMEDIATELY,
    START_MOVING_AFTER_TRANSITION_ENDS
  };

  private ExitMotion exitMotion;
  private EntryMotion entryMotion;
  private String name;
  private int id;

  public Transition(String name, int id) {
    // Defaults to freeze-before-start and move-after-end; subclass constructors replace these
    // through the setters.
    this.exitMotion = ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS;
    this.entryMotion = EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS;
    this.name = name;
    this.id = id;
  }

  public abstract void apply(Context context,
                             VideoTimeline vt,
                             TimelineLayer previousLayer,
                             TimelineLayer currentLayer,
                             int duration,
                             int color,
                             final Random random);

  /**
   * The subclasses in this package return either a capped fraction of the slide length in ms or 0.
   */
  public abstract int getDuration(int slideDurationMs);

  /**
   * The duration it takes between the transition starts and the moment the defined motion (see {@link ExitMotion})
   * begins.
   *
   * @param slideDurationMs  the slide duration
   * @return                 the prelude duration in ms
   */
  public abstract int getPreludeDuration(int slideDurationMs);

  public ExitMotion getExitMotion() {
    return exitMotion;
  }

  public EntryMotion getEntryMotion() {
    return entryMotion;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Package-private, so only classes in this package can change the motion; the subclasses here
   * call these setters only in their constructors.
   */
  void setEntryMotion(EntryMotion entryMotion) {
    this.entryMotion = entryMotion;
  }

  void setExitMotion(ExitMotion exitMotion) {
    this.exitMotion = exitMotion;
  }
}
