package app.player.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** The surface the video is drawn on, and the playback source PlayerDelegate hands the players. */
public class VideoSurface extends SurfaceView {
    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSurfCallback(SurfaceHolder.Callback callback) {
        getHolder().addCallback(callback);
    }
}
