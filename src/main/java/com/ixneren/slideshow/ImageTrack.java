package com.ixneren.slideshow;

import android.util.SparseArray;
import android.view.View;

/**
 * The panel switcher of the editor: a track of bottom panels of which one is shown at a time.
 * switchTo shows the panel with the given id; its listener hears when the switch starts, when the
 * panel is shown (after the next layout pass) and when a later switch ends it.
 */
class ImageTrack {

    interface Listener {
        void onStart();

        void onActivate();

        void onEnd();
    }

    private final SparseArray<View> panels = new SparseArray<>();
    private int activePanelId;
    private Listener activeListener;

    void addPanel(int panelId, View panel) {
        panels.put(panelId, panel);
    }

    void clearPanels() {
        panels.clear();
        activeListener = null;
        activePanelId = 0;
    }

    int getActivePanelId() {
        return activePanelId;
    }

    void switchTo(int panelId, final Listener listener) {
        Listener previous = activeListener;
        activeListener = null;
        if (previous != null) {
            previous.onEnd();
        }

        activePanelId = panelId;
        activeListener = listener;
        if (listener != null) {
            listener.onStart();
        }

        View shown = null;
        for (int i = 0; i < panels.size(); i++) {
            View panel = panels.valueAt(i);
            boolean active = panels.keyAt(i) == panelId;
            panel.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active) {
                shown = panel;
            }
        }

        if (shown != null && listener != null) {
            // The panel has its size only after the next layout pass.
            shown.post(new Runnable() {
                @Override
                public void run() {
                    if (activeListener == listener) {
                        listener.onActivate();
                    }
                }
            });
        }
    }
}
