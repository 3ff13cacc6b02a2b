package app.player;

import app.media.MediaInfo;
import app.media.TrackInfo;
import app.media.VideoSize;

/**
 * Playback control returned by VideoPlayerView.getPlayer() and handed to Callback.onPlayerReady.
 */
public interface Player
{
	/**
	 * Callbacks registered through addListener.
	 */
	interface PlayerListener
	{
		/** player reported new position data */
		void onPositionUpdate(long positionMs);

		/** state of player changed */
		void onPlayerStateChanged(boolean playWhenReady, int state);

		/** source video size changed*/
		void onVideoSizeChanged(PlaybackParams params, VideoSize videoSize);

		void onBuffering(long bufferedMs);

		/**
		 * Each media callback receives the PlaybackParams it concerns, so a listener can tell
		 * items apart.
		 */
		void onMediaStarted(PlaybackParams params);

		void onMediaReady(PlaybackParams params, VideoSize videoSize);

		void onMediaEnded(PlaybackParams params);

		void onMediaStopped(PlaybackParams params);

		/** Tracks changed */
		void onTracksChanged(TrackInfo[] availableTracks, TrackInfo[] selectedTracks);

		/** Volume changed */
		void onVolumeChanged(float volume);

		/** The item is being prepared, and again once it is ready to play. */
		default void onPrepared(PlaybackParams params)
		{
			onMediaStarted(params);
		}

		default void onVideoEnded(PlaybackParams params)
		{
			onMediaEnded(params);
		}

		/** The item could not be prepared; error holds the code, its text and the HTTP status. */
		void onLoadFailed(PlaybackParams params, VideoSize error);

		/** A failure during playback that playback may survive. */
		void onError(PlaybackParams params, VideoSize error);

		/** A failure that ends playback of the item. */
		void onFatalError(PlaybackParams params, VideoSize error);
	}

	/**
	 * Sets media item to playback
	 */
	void setMediaItem(PlaybackParams playbackParams);

	/** Get duration of stream in ms. */
	long getDuration();


	void setPlayWhenReady(boolean value);

	/** Returns whether player currently playing or not. */
	boolean isPlaying();

	long getPosition();

	/** Seeks to a specific playtime */
	void seekTo(long ms);

	void addListener(PlayerListener listener);

	/** Set tracks (segments) to playback. */
	void setSources(TrackInfo[] segments);

	/** Returns possible segments of given player */
	TrackInfo[]
	getSources();

	/** Returns active tracks (segments) */
	TrackInfo[] getActiveSources();

	/** Returns buffered position in ms. */
	long getBufferedPosition();

	/** Prepares player. */
	void prepare();

	/** Returns whether player is buffering or not. */
	boolean isBuffering();

	/** returns current state of player */
	MediaInfo getPlaybackState();

	/** Stops player */
	void stop();

	/** Sets volume of the player */
	void setVolume(float volume);

	/** Releases the player; nothing can be loaded afterwards. */
	void release();
}
