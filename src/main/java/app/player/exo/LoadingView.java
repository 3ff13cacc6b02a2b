/*
 * Renders player cues as plain text: each F call rebuilds the whole text, so earlier cues never
 * linger and an empty list clears the view.
 */
package app.player.exo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.exoplayer2.u2.c;
import com.google.android.exoplayer2.u2.k_2;

import java.util.List;

/** Shows the caption cues the player outputs, at the bottom of the video. */
public class LoadingView extends TextView implements k_2 {
    public LoadingView(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setTextColor(Color.WHITE);
        setShadowLayer(2, 1, 1, Color.BLACK);
    }

    @Override
    public void F(List<c> cues) {
        StringBuilder text = new StringBuilder();
        for (c cue : cues) {
            if (cue.a == null) continue;
            // The newline goes only between kept cues, so two cues give "first\nsecond" with no
            // blank lines for skipped ones.
            if (text.length() > 0) text.append('\n');
            text.append(cue.a);
        }
        setText(text);
    }
}
