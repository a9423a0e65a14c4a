/*
 * Shows a dimmed full-screen overlay with onboarding content on top of an activity's root layout.
 * Its content is either inflated from the layout set by setLayoutRes or taken from customView, and
 * show does nothing while an overlay is up or when neither is set. The content's
 * ButtonResourceIds.dismissButton view dismisses it when present; otherwise any touch after 600 ms
 * does. hideOverlay fades the overlay out, detaches it 200 ms later and reports through
 * notifyFinished.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ixneren.common.android.ButtonResourceIds;

public class OnboardingOverlay extends OverlayBase {

  private FrameLayout overlay;
  private int layoutRes;
  private View customView;
  /**
   * The time the overlay was attached. Touches within 600 ms of it are ignored.
   */
  private long shownAt;


  public OnboardingOverlay(Activity activity) {
    super(activity);
    this.layoutRes = 0;
    this.customView = null;
    this.shownAt = 0;
  }

  @Override
  protected void hideOverlay(boolean onFinishCallEventually) {
    // With nothing showing, notifyFinished is not called either.
    if (overlay == null) {
      //not showing
      return;
    }

    Animation anim = new AlphaAnimation(1, 0);
    anim.setDuration(200);
    overlay.startAnimation(anim);
    // Captured in a final local because overlay is cleared below, before the delayed removal runs.
    final FrameLayout view = overlay;
    overlay.postDelayed(new Runnable() {

      @Override
      public void run() {
        ((ViewGroup)view.getParent()).removeView(view);
      }
    }, 200);
    // Clearing the field at once makes isShowing false and lets show build a new overlay while the
    // old one is still fading.
    overlay = null;
    notifyFinished(onFinishCallEventually);
  }

  @Override
  public boolean isShowing() {
    return overlay != null;
  }

  @Override
  public void show() {
    if (overlay != null) {
      return;
    }

    if (layoutRes == 0 && customView == null) {
      //missing info
      return;
    }
    Activity activity = getActivity();

    ViewGroup rootLayout = AppInfo.getRootLayout(activity);

    // With no root layout nothing is shown, and callers are told it finished as if it had been
    // dismissed.
    if (rootLayout == null) {
      notifyFinished(true);
      return;
    }

    overlay = new FrameLayout(activity);
    overlay.setBackgroundColor(0xd0000000);
    overlay.setKeepScreenOn(true);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    View contentView;
    if(layoutRes != 0) {
      // Inflated without attaching so that the layout params fit the overlay; the view is added
      // explicitly below.
      contentView = activity.getLayoutInflater().inflate(layoutRes, overlay, false);

    } else {
      contentView = customView;
    }

    if (contentView == null) {
      overlay = null;
      return;
    }

    overlay.addView(contentView);
    rootLayout.addView(overlay, params);
    shownAt = System.currentTimeMillis();
    ViewTracker.getInstance().trackView(contentView, "onboard");
    // A clickable full-screen overlay stops touches from reaching views underneath.
    overlay.setClickable(true);
    View dismissButton = contentView.findViewById(ButtonResourceIds.dismissButton);

    if (dismissButton == null) {
      overlay.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if ((System.currentTimeMillis() - shownAt) > 600) {
            //to allow safe dismiss. ignore first 600 ms to prevent super quick touch calls
            hideOverlay(true);
          }
          // Every touch is consumed, including early ones that do not dismiss, so none pass
          // through.
          return true;
        }
      });
    } else {
      dismissButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          hideOverlay(true);
        }
      });
    }

    Animation anim = new AlphaAnimation(0, 1);
    anim.setDuration(600);
    overlay.startAnimation(anim);
  }

  public void setLayoutRes(int layoutRes) {
    this.layoutRes = layoutRes;
  }
}
