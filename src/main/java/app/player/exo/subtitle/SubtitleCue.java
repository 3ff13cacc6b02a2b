package app.player.exo.subtitle;

/**
 * One moving overlay text: its ARGB colour, alpha (0 to 1), text size in sp (0 for the default),
 * the interval in ms after which it moves, and skip, the number of intervals it stays hidden after
 * each one shown.
 */
public final class SubtitleCue {
    public final String text;
    public final int color;
    public final double alpha;
    public final int size;
    public final int interval;
    public final int skip;

    public SubtitleCue(String text, int color, double alpha, int size, int interval, int skip) {
        this.text = text;
        this.color = color;
        this.alpha = alpha;
        this.size = size;
        this.interval = interval;
        this.skip = skip;
    }
}
