package app.player.exo.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

/**
 * Draws the overlay cues given to setWms. Each cue moves to a new random place every interval ms;
 * after each interval shown it stays hidden for skip intervals.
 */
public class SubtitleView extends View {
    private static final float DEFAULT_SIZE_SP = 14;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private SubtitleCue[] cues = new SubtitleCue[0];
    /** per cue: the interval it was last placed in, and its place as fractions of the view */
    private long[] placedInterval = new long[0];
    private float[][] places = new float[0][];
    private long startMs;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setWms(SubtitleCue[] windows) {
        cues = windows != null ? windows : new SubtitleCue[0];
        placedInterval = new long[cues.length];
        places = new float[cues.length][];
        startMs = SystemClock.uptimeMillis();
        invalidate();
    }

    public void clear() {
        setWms(null);
    }

    public SubtitleCue[] getWms() {
        return cues;
    }

    /** Whether cue i shows now; false also while its interval is skipped. */
    public boolean isShown(int i) {
        return (elapsedIntervals(cues[i]) % (cues[i].skip + 1)) == 0;
    }

    /** Where cue i is drawn now, as {x, y} fractions of the view, or null while hidden. */
    public float[] getPlace(int i) {
        if (!isShown(i)) return null;
        long interval = elapsedIntervals(cues[i]);
        if (places[i] == null || placedInterval[i] != interval) {
            places[i] = new float[]{random.nextFloat() * 0.8f, 0.1f + random.nextFloat() * 0.8f};
            placedInterval[i] = interval;
        }
        return places[i];
    }

    private long elapsedIntervals(SubtitleCue cue) {
        return (SystemClock.uptimeMillis() - startMs) / Math.max(1, cue.interval);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long nextChange = Long.MAX_VALUE;
        for (int i = 0; i < cues.length; i++) {
            SubtitleCue cue = cues[i];
            int interval = Math.max(1, cue.interval);
            nextChange = Math.min(nextChange, interval - (SystemClock.uptimeMillis() - startMs) % interval);
            float[] place = getPlace(i);
            if (place == null) continue;
            paint.setColor(cue.color);
            paint.setAlpha((int) (Math.max(0, Math.min(1, cue.alpha)) * 255));
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    cue.size > 0 ? cue.size : DEFAULT_SIZE_SP, getResources().getDisplayMetrics()));
            canvas.drawText(cue.text, place[0] * getWidth(), place[1] * getHeight(), paint);
        }
        if (nextChange != Long.MAX_VALUE) postInvalidateDelayed(nextChange);
    }
}
