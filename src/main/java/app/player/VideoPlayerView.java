/*
 * An Android view that stacks a video surface, a subtitle overlay and a loading indicator inside a
 * frame, and creates a PlayerDelegate once initialize has been called and the surface exists, in
 * either order. When both flags are set, initPlayerIfReady builds the player, clears the pending
 * flag and posts callback notification to the main thread. Frame size reports from the player feed
 * updateAspectRatio, which applies the ratio according to the stretch mode. release packs the
 * player and marks the view detached, which silences callbacks and subtitle updates until resume
 * reloads the same player.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import app.player.exo.AspectFrameLayout;
import app.player.exo.ContentFrame;
import app.player.exo.LoadingView;
import app.player.exo.PlayerDelegate;
import app.player.exo.VideoSurface;
import app.player.exo.subtitle.SubtitleCue;
import app.player.exo.subtitle.SubtitleView;
import app.util.VdoUtils;

import player.session.telemetry.SessionHandler;

import java.util.concurrent.CopyOnWriteArraySet;

public class VideoPlayerView extends AspectFrameLayout implements VideoPlayer
{
	private static final String TAG = "VdoPlayerView";

	private final VideoSurface surfaceView;
	private final SubtitleView subtitleView;
	private final ContentFrame contentFrame;
	private final LoadingView loadingView;

	// Listeners passed to the player delegate to track size and window changes
	private final app.player.exo.VideoPlayer.FrameSizeListener frameSizeListener;
	private final app.player.exo.VideoPlayer.WindowListener windowListener;

	/**
	 * Copy-on-write set: duplicates are ignored, and notifyCallbacks can iterate while callbacks
	 * are added from another thread.
	 */
	private final CopyOnWriteArraySet<Callback> listeners = new CopyOnWriteArraySet<>();

	// Stretching mode: 1 = fit, 2 = stretch
	private int stretchMode = 1;

	/**
	 * Width-to-height ratio of the displayed video; it stays 0 until the first valid frame size
	 * arrives, and applyAspectRatio does nothing while it is 0.
	 */
	private float aspectRatio = 0;
	/**
	 * Set by release and cleared by resume; while it is true, subtitle windows, ready callbacks
	 * and surface-driven initialization are skipped.
	 */
	private boolean detached = false;
	/**
	 * Half of the gate in initPlayerIfReady; surfaceCreated sets it and surfaceDestroyed clears
	 * it.
	 */
	private boolean surfaceReady = false;
	/**
	 * Set by initialize and cleared once the player is built, so a later surfaceCreated does not
	 * build a second player.
	 */
	private boolean pendingInit = false;
	private PlayerDelegate internalPlayer;
	private SessionHandler handler;
	private final Handler mainHandler;

	public VideoPlayerView(Context context)
	{
		this(context, null);
	}

	public VideoPlayerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public VideoPlayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final SurfaceHolder.Callback surfCallback = new SurfHolderCallback();

		// Frame size reports from the player go straight to updateAspectRatio.
		frameSizeListener = this::updateAspectRatio;

		windowListener  = new app.player.exo.VideoPlayer.WindowListener()
		{
			@Override
			public void onWindowsChanged(SubtitleCue[] windows)
			{
				if (detached)
				{
					VdoUtils.logInfo(TAG, "wm: exited before complete");
					return;
				}

				subtitleView.setWms(windows);
			}
		};

		// Bound to the main looper, so ready callbacks run on the UI thread after
		// initPlayerIfReady has returned.
		mainHandler = new Handler(Looper.getMainLooper());

		setBackgroundColor(Color.BLACK);

		surfaceView = new VideoSurface(context, null);

		surfaceView.setSurfCallback(surfCallback);

		surfaceView.setId(VdoUtils.ViewIds.nextViewId());

		subtitleView = new SubtitleView(context);

		contentFrame = new ContentFrame(context);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		frameParams.gravity = Gravity.CENTER;

		loadingView = new LoadingView(context);

		FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Children are added surface first, subtitles next and loading view last, which is also
		// their default drawing order, bottom to top.
		contentFrame.addView(surfaceView, frameParams);
		contentFrame.addView(subtitleView, frameParams);
		contentFrame.addView(loadingView, loadingParams);

		addView(contentFrame, frameParams);
	}

	// Allows to apply data from video to aspect frame layout
	private void applyAspectRatio(int mode)
	{
		// Skips until a size has been reported; mode values other than 1 or 2 change nothing.
		if (contentFrame == null || aspectRatio == 0)
		{
			return;
		}

		if (mode == 1)
		{
			contentFrame.setAspectRatio(aspectRatio);
		}
		else if (mode == 2)
		{
			// Negative ratio lets the frame fill the available space
			contentFrame.setAspectRatio(-1.0f);
		}
	}

	private void updateAspectRatio(int width, int height, float videoPixelWidthHeightRatio)
	{
		// Zero or negative dimensions are ignored, which also avoids dividing by a zero height.
		if (width <= 0 || height <= 0)
		{
			return;
		}

		float ratio = 1.0f;
		if (videoPixelWidthHeightRatio > 0)
			ratio = videoPixelWidthHeightRatio;

		// Example: 1920x1080 with square pixels gives 1.777; 720x576 with a pixel ratio of 1.4222
		// gives 720 * 1.4222 / 576 ≈ 1.778. A non-positive pixel ratio is treated as 1.
		aspectRatio = (width * ratio) / height;
		applyAspectRatio(stretchMode);
	}

	private void notifyCallbacks()
	{
		// Checked when the posted task runs, not when it was posted, so a release in between
		// suppresses the notification.
		if (detached)
		{
			VdoUtils.logInfo(TAG, "packed up");
			return;
		}

		for (Callback listener : listeners)
		{
			// Every callback receives the same player instance, with playerAttached always false.
			listener.onPlayerReady(this, internalPlayer, false);
		}
	}

	private SessionHandler getNewCSHandler()
	{
		return null;
	}

	private void initPlayerIfReady()
	{
		// Both flags must be set; whichever of initialize or surfaceCreated comes second triggers
		// creation.
		if(!pendingInit || !surfaceReady)
			return;

		VdoUtils.logInfo(TAG, "rinit");

		// Instantiate player
		internalPlayer = new PlayerDelegate(getContext(),
		                  surfaceView, loadingView,
		                  frameSizeListener, windowListener,
		                  handler);

		// Cleared so that surfaceCreated, when the surface is recreated later, does not build
		// another player.
		pendingInit = false;

		// Notify about successful creation of player
		mainHandler.post(() -> notifyCallbacks());
	}

	public void addCallback(Callback callback)
	{
		if (callback != null)
		{
			listeners.add(callback);
		}
	}

	/** Access to last playback state of player */
	public MediaSegment getLastPlaybackState()
	{
		// Null until the player exists; the returned MediaSegment is the type resume accepts.
		return internalPlayer != null ? internalPlayer.getSpec() : null;
	}

	public Player getPlayer() throws PlayerException
	{
		// Thrown until both initialize and surface creation have happened.
		if (internalPlayer == null)
			throw new PlayerException();

		return internalPlayer;
	}

	public int getVideoStretchMode()
	{
		return stretchMode;
	}


	public void initialize(Callback callback)
	{
		Log.i("VdoPlayer", "Init " + "VdoPlayer/" + "1.10.0" + " ["
		                 + Build.DEVICE + ", " + Build.MODEL  + ", " + Build.MANUFACTURER
		                 + ", " + Build.VERSION.SDK_INT + "]");

		// Registered before the player may be built, so this callback is included in the posted
		// notification even if the surface already exists.
		addCallback(callback);

		handler = getNewCSHandler();

		pendingInit = true;

		initPlayerIfReady();
	}

	public void release()
	{
		// The player reference is kept after pack, so resume can reload it and getPlayer still
		// returns it.
		if(internalPlayer != null)
			internalPlayer.pack();

		// Clean up subtitle view
		subtitleView.clear();

		detached = true;
	}

	public void resume(MediaSegment mediaSegment)
	{
		// Clears detached first so subtitle updates and later notifications go through again;
		// without a player, this is all resume does.
		detached = false;

		if(internalPlayer != null)
			internalPlayer.reload(surfaceView, mediaSegment);
	}

	@Override
	public void setAspectRatio(float ratio)
	{
		// Non-positive ratios are ignored on this view; the -1 used by applyAspectRatio is sent to
		// contentFrame, not through this method.
		if (ratio > 0)
		{
			super.setAspectRatio(ratio);
		}
	}

	public void setVideoStretchMode(int mode)
	{
		// A repeated mode returns early, and an invalid mode is logged while the current mode is
		// kept. A valid mode set before any size report is stored and applied on the first report.
		if (stretchMode == mode)
			return;

		if (mode == 1 || mode == 2)
		{
			stretchMode = mode;

			applyAspectRatio(stretchMode);
		}
		else
		{
			Log.w(TAG, "Invalid video stretch mode : " + mode);
		}

	}

	/** To receive surface holder notifications abstracted from presentation */
	private class SurfHolderCallback implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			VdoUtils.logInfo(TAG, "surfChanged: " + format + ", " + width + " x " + height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			VdoUtils.logInfo(TAG, "surf ready");

			// Recorded before the detached check, so the flag matches the real surface state even
			// after release.
			surfaceReady = true;

			if (detached)
			{
				VdoUtils.logInfo(TAG, "surf: exited before complete");
				return;
			}

			if(pendingInit)
			{
				initPlayerIfReady();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			VdoUtils.logInfo(TAG, "surfDestroyed");
			// Only the flag is cleared; the existing player is left as is, and the next
			// surfaceCreated builds no new one unless initialize runs again.
			surfaceReady = false;
		}
	}

}
