package app.player.exo;

import android.content.Context;

/** The frame inside VideoPlayerView that holds the surface and both overlays at the video's ratio. */
public class ContentFrame extends AspectFrameLayout {
    public ContentFrame(Context context) {
        super(context);
    }
}
