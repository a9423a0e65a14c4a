/*
 * Launches the rate-app dialog activity and clicks each of its buttons. The rate and no-thanks
 * buttons start a store view intent; the later button starts nothing; every button finishes the
 * activity. The number of launches is stored in the rateApp preferences, and those preferences
 * carry over between activities within a test.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The rate-app dialog leads to the store page, or closes on "later"; each showing is counted.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogActivityTest {

  @Test
  public void rateOpensTheStorePageAndLaterJustCloses() {
    RateAppDialogActivity activity = Robolectric.buildActivity(RateAppDialogActivity.class).setup().get();
    // Setting up the activity counts one launch.
    assertEquals(1, activity.getSharedPreferences("rateApp", Context.MODE_PRIVATE).getInt("launches", 0));

    activity.findViewById(ResourceIds.ButtonResourceIds.rateButton).performClick();
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The rate button opens the market details URI for the app's package.
    assertEquals("market://details?id=com.ixneren.slideshow", store.getDataString());
    assertTrue(activity.isFinishing());

    RateAppDialogActivity later = Robolectric.buildActivity(RateAppDialogActivity.class).setup().get();
    // The second activity reads the same preferences, so the count is now 2.
    assertEquals(2, later.getSharedPreferences("rateApp", Context.MODE_PRIVATE).getInt("launches", 0));
    later.findViewById(ResourceIds.ButtonResourceIds.laterButton).performClick();
    // No activity was started, so later only closes the dialog.
    assertNull(shadowOf(later).getNextStartedActivity());
    assertTrue(later.isFinishing());
  }

  @Test
  public void noThanksUsesTheVendorStoreOnItsDevices() {
    // With the manufacturer set to this value, the no-thanks button opens the vendor store's
    // product URI instead of the market one.
    ShadowBuild.setManufacturer("SMSNG");
    RateAppDialogActivity activity = Robolectric.buildActivity(RateAppDialogActivity.class).setup().get();
    activity.findViewById(ResourceIds.ButtonResourceIds.noThanksButton).performClick();
    assertEquals("samsungapps://ProductDetail/com.ixneren.slideshow",
        shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(activity.isFinishing());
  }
}
