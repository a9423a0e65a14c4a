package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.AdTypeSwitches.AdType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTypeSwitchesTest {

  @After
  public void restore() {
    for (AdType type : AdType.values()) {
      AdTypeSwitches.setTypeEnabled(type, true);
    }
  }

  @Test
  public void bannerSwitchAndPurchaseTurnAdsOff() {
    assertTrue(AdTypeSwitches.isTypeEnabled(AdType.NATIVE));
    AdTypeSwitches.setTypeEnabled(AdType.BANNER, false);
    assertFalse(AdTypeSwitches.isTypeEnabled(AdType.BANNER));
    assertTrue(AdTypeSwitches.isTypeEnabled(AdType.INTERSTITIAL));

    AdTypeSwitches.disableAll();
    for (AdType type : AdType.values()) {
      assertFalse(AdTypeSwitches.isTypeEnabled(type));
    }
  }
}
