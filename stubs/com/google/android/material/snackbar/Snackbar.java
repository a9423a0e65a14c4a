// Stand-in for com.google.android.material.snackbar.Snackbar (Material Components): a bar with a
// message and an optional action button, added to the bottom of the window's content and removed
// after its duration, on the action, or on dismiss().
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_LONG = 0;
    private static final int LONG_DURATION_MS = 2750;

    private final FrameLayout parent;
    private final LinearLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = this::dismiss;

    private Snackbar(FrameLayout parent, CharSequence text) {
        this.parent = parent;
        Context context = parent.getContext();
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        view.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setText(text);
        view.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * The duration is ignored: every bar stays 2750 ms, unlike Material, where LENGTH_SHORT is
     * shorter and LENGTH_INDEFINITE stays.
     */
    public static Snackbar make(View view, int resId, int duration) {
        FrameLayout parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, view.getResources().getText(resId));
    }

    /** The window's content frame above the view, else the outermost FrameLayout above it. */
    private static FrameLayout findSuitableParent(View view) {
        // Unlike Material, a CoordinatorLayout above the view is not preferred.
        FrameLayout fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (FrameLayout) view;
                }
                fallback = (FrameLayout) view;
            }
            ViewParent viewParent = view.getParent();
            view = viewParent instanceof View ? (View) viewParent : null;
        }
        return fallback;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        // Each call adds another button; Material keeps one action view and hides it for a null
        // listener, which here throws on click.
        Button action = new Button(view.getContext(), null, android.R.attr.borderlessButtonStyle);
        action.setTextColor(0xFF80CBC4);
        action.setText(resId);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        view.addView(action);
        return this;
    }

    public void show() {
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, LONG_DURATION_MS);
    }

    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        if (view.getParent() == parent) {
            parent.removeView(view);
        }
    }
}
