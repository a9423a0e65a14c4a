/*
 * Work states: ConstraintsNotMet carries an int reason and compares by that value, while Ready
 * exposes one shared instance. Both subclasses pass null to the public constructor, which ignores
 * its ConstructorMarker and chains to the private no-arg constructor.
 */
package state;

import support.ConstructorMarker;

public abstract class WorkState {
  /**
   * Constraint not met.
   * @property reason Reason constraint was not met
   */
  public static final class ConstraintsNotMet extends state.WorkState {
    private final int reason;

    public ConstraintsNotMet(int reason) {
      super(null);
      this.reason = reason;
    }

    public final int getReason() {
      return reason;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ConstraintsNotMet)) {
        return false;
      }
      ConstraintsNotMet other = (ConstraintsNotMet) o;
      return reason == other.reason;
    }

    @Override
    public int hashCode() {
      return Integer.hashCode(reason);
    }

    @Override
    public String toString() {
      return "ConstraintsNotMet(reason=" + reason + ")";
    }
  }

  /**
   * Ready.
   */
  public static final class Ready extends state.WorkState {
    /**
     * Ready's constructor is private, so INSTANCE is the only instance; Ready does not override
     * equals, so comparison is by identity.
     */
    public static final state.WorkState.Ready INSTANCE = new state.WorkState.Ready();

    private Ready() {
      super(null);
    }
  }

  private WorkState() {
  }

  public WorkState(ConstructorMarker arg) {
    this();
  }
}
