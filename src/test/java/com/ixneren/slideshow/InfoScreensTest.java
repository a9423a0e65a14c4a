/*
 * Each test builds one information screen and checks its main behaviour. Help returns a request to
 * open the FAQ, and terms load a set URL. Credits show their page and open a question dialog on
 * the seventh tap. What's new marks itself seen. The sale screen starts the plan purchase, and
 * back returns to the main screen. The tests share no state or setup.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixneren.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import products.Sku;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

  @Test
  public void helpAsksTheCallerToOpenTheFaq() {
    Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    help.findViewById(R.id.help_faq).performClick();
    assertTrue(help.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    // The result asks for action 101 through the more_actions extra. The default of 0 makes a
    // missing extra fail the check.
    assertEquals(101, shadowOf(help).getResultIntent().getIntExtra("more_actions", 0));
  }

  @Test
  public void termsLoadTheConfiguredPage() {
    Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
    WebView web = terms.findViewById(R.id.terms_web_view);
    // The terms page is loaded by URL, and the shadow records the last URL loaded.
    assertEquals("https://terms.example/sm_terms.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void creditsShowTheirPageAndSevenTapsAskForTheQuest() {
    Activity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
    WebView web = credits.findViewById(R.id.credits_web_view);
    // Credits are loaded as data, not by URL, and that data contains "Credits".
    assertTrue(shadowOf(web).getLastLoadData().data.contains("Credits"));

    // Six taps must not open any dialog. The seventh opens the question dialog.
    for (int i = 0; i < 6; i++) {
      credits.findViewById(R.id.credits_tap_target).performClick();
    }
    assertEquals(null, ShadowDialog.getLatestDialog());
    credits.findViewById(R.id.credits_tap_target).performClick();

    AlertDialog quest = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(quest.isShowing());
    EditText answer = Views.findAll(quest.getWindow().getDecorView(), EditText.class).get(0);
    // An empty answer followed by the positive button still gives the toast.
    answer.setText("");
    quest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs queued main-looper work so the toast has been shown before its text is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Your wish is my command.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void whatsNewShowsOnceWithItsTitle() {
    Activity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
    TextView title = whatsNew.findViewById(R.id.whatsNewTitle);
    assertEquals("What's new in " + whatsNew.getString(R.string.app_name), title.getText().toString());
    // Opening the screen once marks it seen, so shouldShowWhatsNew then returns false.
    assertTrue(AppPreferences.getInstance(whatsNew).isWhatsNewSeen());
    assertFalse(WhatsNewActivity.shouldShowWhatsNew(whatsNew));
    whatsNew.findViewById(R.id.closeButton).performClick();
    assertTrue(whatsNew.isFinishing());
  }

  @Test
  public void saleScreenOffersTheSalePlanAndBackGoesHome() {
    Activity sale = Robolectric.buildActivity(Sale2017Activity.class).setup().get();
    TextView description = sale.findViewById(R.id.sale_description);
    assertEquals(sale.getString(R.string.sale_description_format, sale.getString(R.string.sale_discount)),
        description.getText().toString());

    sale.findViewById(R.id.sale_buy_button).performClick();
    Intent buy = shadowOf(sale).getNextStartedActivity();
    assertEquals(PurchasePlanActivity.class.getName(), buy.getComponent().getClassName());
    // The sale plan's SKU id is passed in the "epp" extra.
    assertEquals(Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getId(), buy.getStringExtra("epp"));

    sale.onBackPressed();
    // Back starts MainActivity and finishes the sale screen.
    assertEquals(MainActivity.class.getName(), shadowOf(sale).getNextStartedActivity().getComponent().getClassName());
    assertTrue(sale.isFinishing());
  }
}
