/*
 * Maps a time position in a mask animation onto one tile of a TilesBitmapProvider by spreading the
 * tiles evenly over the duration. createFrame makes a holder bound to the provider, and fillFrame
 * sets that holder's buffer to the chosen tile's buffer.
 */
package com.ixneren.common.android.video;

import java.nio.FloatBuffer;

public class MaskTrack {
    private int durationMs;
    private TilesBitmapProvider source;

    private float msPerFrame;

    public MaskTrack(int durationMs, TilesBitmapProvider source) {
        this.durationMs = durationMs;
        this.source = source;
        // For example 2000 ms over 40 tiles gives 50 ms per tile.
        msPerFrame = (float) durationMs / source.getTileCount();
    }

    public int getDurationMs() {
        return durationMs;
    }

    public TilesBitmapProvider getSource() {
        return source;
    }

    public static class MaskFrame {
        MediaSource source;
        FloatBuffer buffer;

        public MaskFrame(MediaSource source) {
            this.source = source;
        }

        public MediaSource getSource() {
            return source;
        }

        public FloatBuffer getBuffer() {
            return buffer;
        }

        public void setBuffer(FloatBuffer buffer) {
            this.buffer = buffer;
        }
    }

    public MaskFrame createFrame() {
        return new MaskFrame(source);
    }

    public void fillFrame(MaskFrame frame, int trackTime) {
        // Truncates toward zero; with 50 ms per tile, time 125 selects tile 2. Times at or past
        // the duration give an index beyond the last tile and leave the frame's previous buffer
        // unchanged.
        int i = (int) (trackTime / msPerFrame);
        if (i < source.getTileCount()) {
            frame.setBuffer(source.getTileBuffer(i));
        } else {
            new StringBuilder("Should never get here. timeMs = ").append(trackTime).append(" but total duration of mask = ").append(durationMs);
        }
    }

}
