package app.media;

/**
 * Describes the loaded item. type is 1 for online, 2 for an offline copy and 3 for a download.
 */
public final class MediaInfo {
    public final int type;
    public final String mediaId;
    public final String title;
    public final String description;
    public final long durationMs;

    public MediaInfo(int type, String mediaId, String title, String description, long durationMs) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.durationMs = durationMs;
    }

    @Override
    public String toString() {
        return "[" + type + ", " + mediaId + ", " + title + ", " + description + ", " + durationMs + " ms]";
    }
}
