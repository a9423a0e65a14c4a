/*
 * Shows the credits page and a hidden text prompt. onCreate loads credits.html from the assets
 * into a WebView and wires up a tap target; every seventh tap on it opens a text input, and the
 * answer goes to Questing.execute. Banner ads follow the activity's pause, resume and destroy
 * callbacks, and analytics follow start and stop.
 */
package com.ixneren.slideshow;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import appresources.ViewIds;
import commands.Questing;
import resources.Ids;
import resources.Layouts;
import app.util.BitmapCallback;
import app.util.FileUtils;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.TextInputDialog;

import java.io.IOException;

public class CreditsActivity extends AppCompatActivity {
  /**
   * Counts taps on the hidden target and goes back to 0 after the seventh, so each further run of
   * seven taps opens the prompt again.
   */
  private int tapCount;
  private BannerManager adHelper;

  private void askForQuest() {
    TextInputDialog.showTextInput(
        this,
        "What is your quest?",
        new BitmapCallback() {
          @Override
          public void onResult(Object t) {
            // The dialog hands back its answer as an Object, and this code casts it to a String.
            String question = (String) t;
            handleAnswer(question);
          }

          public void handleAnswer(String question) {
            try {
              Questing.execute(CreditsActivity.this, question);
            } catch (IllegalArgumentException e) {
              Toast.makeText(CreditsActivity.this, "Your wish is my command.", Toast.LENGTH_LONG).show();
            }
          }
        });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge is turned on before super.onCreate; the insets helper then pads the root view.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    setContentView(Layouts.activity_credits);
    WindowInsetsHelper.apply(this, findViewById(Ids.root));

    WebView creditsWebView = (WebView) findViewById(Ids.credits_web_view);
    String creditsHtml = null;

    try {
      creditsHtml = FileUtils.readStreamString(getAssets().open("credits.html"));
      // If credits.html cannot be read, the IOException is swallowed and the WebView stays empty.
      creditsWebView.loadData(creditsHtml, "text/html", null);
    } catch (IOException e) {
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tapCount++;
        if (tapCount == 7) {
          askForQuest();
          tapCount = 0;
        }
      }
    };

    findViewById(ViewIds.credits_tap_target).setOnClickListener(clickListener);

    // adHelper is assigned here. onPause, onResume and onDestroy all call it, and they only run
    // after onCreate.
    adHelper = AdHelper.prepareAds(this);
  }

  @Override
  protected void onDestroy() {
    adHelper.destroy();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    adHelper.pause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    adHelper.resume();
    super.onResume();
  }

  @Override
  protected void onStart() {
    AnalyticsHolder.getInstance().activityStart(this);

    super.onStart();
  }

  @Override
  protected void onStop() {
    AnalyticsHolder.getInstance().activityStop(this);

    super.onStop();
  }
}
