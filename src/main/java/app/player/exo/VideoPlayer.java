package app.player.exo;

import app.media.MediaInfo;
import app.media.TrackInfo;
import app.player.PlaybackParams;
import app.player.Player.PlayerListener;
import app.player.exo.subtitle.SubtitleCue;
import app.safetynet.SafetyNetResult;

import com.google.android.exoplayer2.u2.k_2;

/**
 * One playback engine, driven by PlayerDelegate. The default methods give the names PlayerDelegate
 * calls to the members the players implement.
 */
public interface VideoPlayer {

    interface VideoSizeListener {
        void onVideoSize(int width, int height, float pixelWidthHeightRatio);
    }

    /** The listener VideoPlayerView hands on for video size changes. */
    interface FrameSizeListener extends VideoSizeListener {
    }

    interface SubtitleListener {
        void onSubtitles(SubtitleCue[] cues);
    }

    /** The listener VideoPlayerView hands on for overlay text. */
    interface WindowListener extends SubtitleListener {
        void onWindowsChanged(SubtitleCue[] windows);

        @Override
        default void onSubtitles(SubtitleCue[] cues) {
            onWindowsChanged(cues);
        }
    }

    /** What LoadSpecPreparer hands a player to prepare. */
    final class PrepareRequest {
        public final PlaybackParams params;
        /** the meta document */
        public final String json;
        /** SafetyNet result whose token rides in license requests, or null */
        public final SafetyNetResult sessionKey;
        /** position to start from, in ms; 0 or less starts at params.priority */
        public final int restorePosition;
        /** preferred audio language; null or "none" falls back to params.language */
        public final String audioLanguage;
        /** tracks to select once known */
        public final TrackInfo[] tracks;
        public final String otp;
        /** Base64 overlay text of an offline item */
        public final String subtitles;
        /** JSON with the stored manifest path and key set of an offline item */
        public final String extras;

        public PrepareRequest(PlaybackParams params, String json, SafetyNetResult sessionKey,
                              int restorePosition, String audioLanguage, TrackInfo[] tracks,
                              String otp, String subtitles, String extras) {
            this.params = params;
            this.json = json;
            this.sessionKey = sessionKey;
            this.restorePosition = restorePosition;
            this.audioLanguage = audioLanguage;
            this.tracks = tracks;
            this.otp = otp;
            this.subtitles = subtitles;
            this.extras = extras;
        }
    }

    void prepare(PrepareRequest request);

    void updateParams(PlaybackParams params);

    void addListener(PlayerListener listener);

    void setVideoSizeListener(VideoSizeListener listener);

    void setTrackListener(SubtitleListener listener);

    void setCueListener(k_2 cueListener);

    TrackInfo[] getVideoTracks();

    TrackInfo[] getSelectedTracks();

    void restoreTracks(TrackInfo[] tracks);

    boolean hasTextTrack();

    void setPlaying(boolean playing);

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    int getPlaybackStateCode();

    void seekTo(long position);

    void setPlaybackSpeed(float speed);

    MediaInfo getMediaInfo();

    void stop();

    void release();

    void destroy();

    default TrackInfo[] getSources() {
        return getVideoTracks();
    }

    default TrackInfo[] getActiveSources() {
        return getSelectedTracks();
    }

    default void setSources(TrackInfo[] tracks) {
        restoreTracks(tracks);
    }

    default void setPlayWhenReady(boolean playWhenReady) {
        setPlaying(playWhenReady);
    }

    default long getPosition() {
        return getCurrentPosition();
    }

    default MediaInfo getPlaybackState() {
        return getMediaInfo();
    }

    default boolean isBuffering() {
        return getPlaybackStateCode() == 2;
    }

    /** Sets the audio volume, which listeners hear back through onVolumeChanged. */
    void setVolume(float volume);
}
