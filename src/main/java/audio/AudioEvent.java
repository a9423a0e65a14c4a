package audio;

/**
 * One timed change of the audio plan. The value is a volume for START_PLAYING, CHANGE_VOLUME and
 * PLAY_EFFECT, the fade length in ms for FADE_OUT, and 0 for STOP_PLAYING. For PLAY_EFFECT the
 * track id is the effect's name hash.
 */
public class AudioEvent {

    public enum AudioEventType {
        START_PLAYING, STOP_PLAYING, CHANGE_VOLUME, FADE_OUT, PLAY_EFFECT
    }

    private final int time;
    private final AudioEventType type;
    private final int trackId;
    private final float value;

    public AudioEvent(int time, AudioEventType type, int trackId, float value) {
        this.time = time;
        this.type = type;
        this.trackId = trackId;
        this.value = value;
    }

    public int getTime() {
        return time;
    }

    public AudioEventType getType() {
        return type;
    }

    public int getTrackId() {
        return trackId;
    }

    public float getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "AudioEvent{time=" + time + ", type=" + type + ", trackId=" + trackId + ", value=" + value + "}";
    }
}
