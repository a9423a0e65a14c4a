/*
 * Checks TipTracker's counting, its markUsed and its stored form: "@v1," followed by
 * comma-separated ids, each with an optional ":count".
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipTrackerTest {

  @Test
  public void tipWaitsItsCountThenShowsUntilUsed() {
    // as AppPreferences: parse the stored "ts" value, add tip 'i' with count 3
    TipTracker tips = TipTracker.parse("");
    // With count 3 the tip is held back for three calls and shown on the fourth.
    tips.addTip('i', 3);
    assertFalse(tips.shouldShow('i'));
    assertFalse(tips.shouldShow('i'));
    assertFalse(tips.shouldShow('i'));
    assertTrue(tips.shouldShow('i'));
    // A tip that was never added is shown.
    assertTrue(tips.shouldShow('x'));

    tips.markUsed('i');
    // Adding a used tip again doesn't bring it back, and the stored form keeps it as a bare id.
    tips.addTip('i', 3);
    assertFalse(tips.shouldShow('i'));
    assertEquals("@v1,i", tips.serialize());
  }

  @Test
  public void storedStateRoundTrips() {
    TipTracker tips = TipTracker.parse("@v1,a,b:2,c:bad");
    assertFalse(tips.shouldShow("a"));
    assertTrue(tips.shouldShow("c"));
    // A bare id counts as used, and an unreadable count is read and written back as 0.
    assertEquals("@v1,a,b:2,c:0", tips.serialize());
    // A value without the "@v1" prefix still parses, and tip 'b' is then not shown.
    assertFalse(TipTracker.parse("ab").shouldShow('b'));
  }

  @Test(expected = IllegalStateException.class)
  public void separatorInIdIsRefused() {
    // ':' separates id and count in the stored form, so an id containing it is refused.
    new TipTracker().addTip("a:b", 1);
  }
}
