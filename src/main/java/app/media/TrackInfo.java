package app.media;

/**
 * One playable track. Ids of real tracks pack (renderer, group, track) indices, see
 * VdoUtils.createTrack; the negative ids belong to the two disable choices.
 */
public final class TrackInfo {
    /** Turns video overrides off, so the player picks the video track itself. */
    public static final TrackInfo DISABLE_TYPE_2 = new TrackInfo(-2, 2, "auto", 0, 0, 0);
    /** Turns text off. */
    public static final TrackInfo DISABLE_TYPE_3 = new TrackInfo(-3, 3, "none", 0, 0, 0);
    /** No text track: the same choice as DISABLE_TYPE_3. */
    public static final TrackInfo NONE = DISABLE_TYPE_3;

    public final int id;
    /** 1 audio, 2 video, 3 text, -1 other */
    public final int type;
    /** language, or the label of a disable choice */
    public final String name;
    public final int bitrate;
    public final int width;
    public final int height;

    public TrackInfo(int id, int type, String name, int bitrate, int width, int height) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "[" + id + ", type " + type + ", " + name + ", " + bitrate + " bps, " + width + "x" + height + "]";
    }
}
