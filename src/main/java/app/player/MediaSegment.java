/*
 * Immutable holder pairing playback parameters with a duration, a source URL and a track array;
 * the array is stored as passed, not copied.
 */
package app.player;

import app.media.TrackInfo;

public final class MediaSegment
{
	public final PlaybackParams params;
	public final long durationMs;
	public final String sourceUrl;
	public final TrackInfo[] segments;

	public MediaSegment(PlaybackParams params, long durationMs, String sourceUrl, TrackInfo[] segments)
	{
		this.params = params;
		this.durationMs = durationMs;
		this.sourceUrl = sourceUrl;
		this.segments = segments;
	}
}
