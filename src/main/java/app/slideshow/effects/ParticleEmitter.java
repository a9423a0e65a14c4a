/*
 * Scatters clips of a tile bitmap across a timeline at random times. Each clip is 3000 to 5000 ms
 * long and has random position bounds, a random scale and a ping-pong mapping with period 300.
 * populate is the same as populateWithOffset with zero rotation.
 */
package app.slideshow.effects;

import com.ixneren.common.android.video.TileIndexer;
import com.ixneren.common.android.video.TilesBitmapProvider;
import com.ixneren.common.android.video.VideoTimeline;

class ParticleEmitter {
    private VideoTimeline track;
    private String label;
    private RenderContext context;

    ParticleEmitter(VideoTimeline track, String label, RenderContext context) {
        this.track = track;
        this.label = label;
        this.context = context;
    }

    public void populate(int totalDurationMs, TilesBitmapProvider bmp) {
        populateWithOffset(totalDurationMs, bmp, 0f);
    }
    public void populateWithOffset(int totalDurationMs, TilesBitmapProvider bmp, float rotation) {
        float scale = context.getScale();
        int startMs = 0;
        // startMs advances from the window start, not from the chosen start, so clips can overlap.
        // For example, start 0, length 4000 and chosen start 2500 give a clip at 2500 to 6500,
        // while the next window opens at 5000. Clips that would run past the total are skipped.
        while (startMs < totalDurationMs) {
            int flakeDuration = (int) context.randomFloat(3000f, 5000f);
            int rndStart = (int) context.randomFloat(startMs, startMs + flakeDuration);

            if (rndStart  + flakeDuration <= totalDurationMs) {
                TileIndexer clip = track.addImageClip(bmp, rndStart, flakeDuration);
                // At scale 0.5, x lies in -1..1.
                float x = context.randomFloat(-1f / scale / 2, 1f / scale / 2);
                float width = x + context.randomFloat(0.15f, 0.3f);
                clip.setScaleX(context.randomFloat(0.15f, 0.2f));
                clip.setRotationZ(rotation);
                clip.setPositionBounds((-.9f), x, 1.1f, width);
                int period = 300;
                clip.setPingPongMapper(period);
            }

            startMs += flakeDuration + 1000;
        }
    }
}
