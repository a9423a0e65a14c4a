// Stand-in for the ffmpeg wrapper library's muxer type (ffmpeg.VideoAudioMuxer), which the app's
// FfmpegVideoAudioMuxer implements with the library's runner: mixes a render job's audio into its
// video, or a timeline's audio alone into a file.
package ffmpeg;

import android.content.Context;

import audio.AudioData;

import com.ixneren.video.rendering.MuxRequest;
import com.ixneren.video.rendering.RenderException;

public interface VideoAudioMuxer {
    /** The job's video with its mixed audio, written to its output path and cut to its duration. */
    void muxRequest(Context context, MuxRequest request) throws RenderException;

    /** The mixed audio alone, written to outputAudioPath and cut to durationMs. */
    void muxTimeline(Context context, AudioData audioData, String outputAudioPath, long durationMs, String jobId)
            throws RenderException;
}
