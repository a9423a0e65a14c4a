/*
 * Runs when the render status panel's collapse animation ends: it hides that view, then, if the
 * fragment still holds a render dialog, slides the share panel from the dialog's dismiss offset
 * back to its resting position over 180 ms, decelerating.
 */
package com.ixneren.slideshow;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
* Animation listener which hides a view when its animation ends and then slides the share panel into place.
*/
class HideThenSlideListener implements Animation.AnimationListener {
    final View hiddenView;
    final ViewGroup panel;
    final ShareIntentTask task;

    HideThenSlideListener(ShareIntentTask shareIntentTask, View view, ViewGroup viewgroup) {
        task = shareIntentTask;
        hiddenView = view;
        panel = viewgroup;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        hiddenView.setVisibility(8);
        // The render dialog may be gone by the time the animation ends; with no dialog there is no
        // offset to read, so the panel is left unanimated.
        if (task.fragment.renderDialog != null) {
            animation = new TranslateAnimation(0.0F, 0.0F, task.fragment.renderDialog.getDismissOffset(), 0.0F);
            animation.setDuration(180L);
            animation.setInterpolator(SlideshowEditorFragment.DECELERATE_INTERPOLATOR);
            panel.startAnimation(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
