/*
 * Describes one item to play: where to fetch it, DRM and content identifiers, a millisecond range,
 * playback flags, size limits and tags. Instances come from create or the builder, both of which
 * go through the private constructor that rejects bad ranges, or from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must keep the same field order, because a Parcel is
 * read back by position. equals and hashCode cover every field, with tags compared by content, so
 * two separately built instances with the same values compare equal and hash alike.
 */
package app.player;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.VdoUtils;

import java.util.Arrays;
import java.util.Objects;

/** Parameters defining what media to playback */
public final class PlaybackParams implements Parcelable
{
	public final String cacheKey;

	public final String streamUrl;

	public final String drmLicenseUrl;

	public final String contentId;

	public final String mimeType;

	public final String language;

	public final boolean cacheable;

	/**
	 * The builder sets this true only in setCacheKey; setStreamUrl, setContentId and
	 * setDrmLicenseUrl reset it to false, and create always passes false.
	 */
	public final boolean live;

	/**
	 * The constructor enforces 0 <= startMs < endMs with endMs > 0; create and the builder default
	 * to 0 and Integer.MAX_VALUE.
	 */
	public final int startMs;
	public final int endMs;
	public final int priority;
	public final boolean autoPlay;
	public final boolean looping;
	public final boolean muted;
	/**
	 * Defaults to Integer.MAX_VALUE while maxHeight defaults to 0, in both create and the builder.
	 */
	public final int maxWidth;
	public final int maxHeight;

	// Tags associated with this stream
	public final String[] tags;

	public final boolean sticky;

	/**
	 * Every argument besides the URL and ID matches the builder's defaults, so the result equals
	 * new PlaybackParamsBuilder().setStreamUrl(u).setContentId(id).build().
	 */
	public static PlaybackParams create(String streamUrl, String contentId)
	{
		return new PlaybackParams(streamUrl, null, contentId, null, null,
		                          false, null, 0, Integer.MAX_VALUE, 0,
		                          true, false, false, Integer.MAX_VALUE, 0,
		                          new String[0], false, true);
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so the CONTENTS_FILE_DESCRIPTOR flag is not set.
		return 0;
	}

	/** Methods used to be serialized as Parcelable */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here is the wire format: the Parcel constructor reads the same eighteen
		// values in the same sequence, so adding or moving a field means changing both together.
		dest.writeString(streamUrl);
		dest.writeString(drmLicenseUrl);
		dest.writeString(contentId);
		dest.writeString(mimeType);
		dest.writeString(language);
		// Booleans travel as ints, 1 or 0, and are read back with any non-zero value meaning true.
		dest.writeInt(live ? 1 : 0);
		dest.writeString(cacheKey);
		dest.writeInt(startMs);
		dest.writeInt(endMs);
		dest.writeInt(priority);
		dest.writeInt(autoPlay ? 1 : 0);
		dest.writeInt(muted ? 1 : 0);
		dest.writeInt(looping ? 1 : 0);
		dest.writeInt(maxWidth);
		dest.writeInt(maxHeight);
		// tags is non-null for instances from create or the builder, since both always supply an
		// array.
		dest.writeStringArray(tags);
		dest.writeInt(cacheable ? 1 : 0);
		dest.writeInt(sticky ? 1 : 0);
	}

	/**
	 * Android looks up this public static field by name to rebuild instances from a Parcel, and
	 * uses newArray for typed arrays of them.
	 */
	public static final Creator<PlaybackParams> CREATOR = new Creator<PlaybackParams>()
	{
		@Override
		public PlaybackParams createFromParcel(Parcel in)
		{
			return new PlaybackParams(in);
		}

		@Override
		public PlaybackParams[] newArray(int size)
		{
			return new PlaybackParams[size];
		}
	};

	/** private constructor used for parcelable */
	private PlaybackParams(Parcel in)
	{
		streamUrl = in.readString();
		drmLicenseUrl = in.readString();
		contentId = in.readString();
		mimeType = in.readString();
		language = in.readString();
		live = in.readInt() != 0;
		cacheKey = in.readString();
		startMs = in.readInt();
		endMs = in.readInt();
		priority = in.readInt();
		autoPlay = in.readInt() != 0;
		muted = in.readInt() != 0;
		looping = in.readInt() != 0;
		maxWidth = in.readInt();
		maxHeight = in.readInt();
		// A null array written earlier reads back as null; substituting an empty array keeps tags
		// non-null for callers.
		String[] parceledTags = in.createStringArray();
		tags = parceledTags != null ? parceledTags : new String[0];
		cacheable = in.readInt() != 0;
		sticky = in.readInt() != 0;
	}

	private PlaybackParams(String streamUrl, String drmLicenseUrl, String contentId, String mimeType,
						   String language, boolean live, String cacheKey, int startMs, int endMs,
						   int priority, boolean autoPlay, boolean muted, boolean looping,
						   int maxWidth, int maxHeight, String[] tags, boolean cacheable,
						   boolean sticky)
	{
		// Rejects a negative start, a non-positive end, and an empty or reversed range:
		// setRange(5000, 5000) throws because 5000 >= 5000, while the default 0..Integer.MAX_VALUE
		// passes. build() therefore surfaces this IllegalArgumentException.
		if (startMs < 0 || endMs <= 0 || startMs >= endMs)
			throw new IllegalArgumentException();

		this.streamUrl = streamUrl;
		this.drmLicenseUrl = drmLicenseUrl;
		this.contentId = contentId;
		this.mimeType = mimeType;
		this.language = language;
		this.live = live;
		this.cacheKey = cacheKey;

		this.startMs = startMs;
		this.endMs = endMs;
		this.priority = priority;
		this.autoPlay = autoPlay;
		this.muted = muted;
		this.looping = looping;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		// The array is stored as passed, so later changes to the caller's array show through tags.
		this.tags = tags;
		this.cacheable = cacheable;
		this.sticky = sticky;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Checks the exact class rather than using instanceof; because the class is final, the two
		// tests agree.
		if (o == null || getClass() != o.getClass()) return false;
		PlaybackParams that = (PlaybackParams) o;
		// All eighteen fields take part; tags goes through Arrays.equals, so two separately
		// created arrays holding the same strings count as equal.
		return live == that.live
				&& VdoUtils.safeEquals(streamUrl, that.streamUrl)
				&& VdoUtils.safeEquals(drmLicenseUrl, that.drmLicenseUrl)
				&& VdoUtils.safeEquals(contentId, that.contentId)
				&& VdoUtils.safeEquals(this.mimeType, that.mimeType)
				&& VdoUtils.safeEquals(this.language, that.language)
				&& VdoUtils.safeEquals(cacheKey, that.cacheKey)
				&& startMs == that.startMs
				&& endMs == that.endMs
				&& priority == that.priority
				&& autoPlay == that.autoPlay
				&& muted == that.muted
				&& looping == that.looping
				&& maxWidth == that.maxWidth
				&& maxHeight == that.maxHeight
				&& Arrays.equals(tags, that.tags)
				&& cacheable == that.cacheable
				&& sticky == that.sticky;
	}

	@Override
	public int hashCode()
	{
		// The fields equals compares, tags by content.
		return 31 * Objects.hash(live, streamUrl, drmLicenseUrl, contentId, mimeType, language, cacheKey, startMs, endMs,
				priority, autoPlay, muted, looping, maxWidth, maxHeight, cacheable, sticky) + Arrays.hashCode(tags);
	}

	/**
	 * Mutable staging area for PlaybackParams whose defaults match create. Setters only store
	 * values, and all checking happens in build().
	 */
	public static class PlaybackParamsBuilder
	{
		private String cacheKey;
		private String streamUrl;
		private String drmLicenseUrl;
		private String contentId;
		private String mimeType;
		private String language;
		private String[] tags;
		private boolean live;

		private int startMs = 0;
		private int endMs = Integer.MAX_VALUE;
		private int priority = 0;
		private int maxWidth = Integer.MAX_VALUE;
		private int maxHeight;
		private boolean autoPlay = true;
		private boolean looping;
		private boolean muted;
		private boolean cacheable;
		private boolean sticky = true;

		public PlaybackParamsBuilder()
		{
			tags = new String[0];
		}

		public PlaybackParamsBuilder setCacheable(boolean cacheable)
		{
			this.cacheable = cacheable;
			return this;
		}

		public PlaybackParamsBuilder setSticky(boolean sticky)
		{
			this.sticky = sticky;
			return this;
		}

		public PlaybackParamsBuilder setMimeType(String mimeType)
		{
			this.mimeType = mimeType;
			return this;
		}

		public PlaybackParamsBuilder setLanguage(String language)
		{
			this.language = language;
			return this;
		}

		/**
		 * Not validated here; a bad range only fails when build() calls the constructor.
		 */
		public PlaybackParamsBuilder setRange(int startMs, int endMs)
		{
			this.startMs = startMs;
			this.endMs = endMs;
			return this;
		}

		public PlaybackParamsBuilder setLooping(boolean looping)
		{
			this.looping = looping;
			return this;
		}

		public PlaybackParamsBuilder setPriority(int priority)
		{
			this.priority = priority;
			return this;
		}

		public PlaybackParamsBuilder setAutoPlay(boolean autoPlay)
		{
			this.autoPlay = autoPlay;
			return this;
		}

		public PlaybackParamsBuilder setContentId(String contentId)
		{
			this.contentId = contentId;
			this.live = false;
			return this;
		}

		public PlaybackParamsBuilder setMuted(boolean muted)
		{
			this.muted = muted;
			return this;
		}

		public PlaybackParamsBuilder setCacheKey(String cacheKey)
		{
			// Call order decides the result: setStreamUrl(u).setCacheKey(k) gives a live item with
			// no URL, while setCacheKey(k).setStreamUrl(u) gives a non-live item that keeps both k
			// and u.
			this.cacheKey = cacheKey;
			this.live = true;
			this.streamUrl = null;
			this.contentId = null;
			this.drmLicenseUrl = null;
			return this;
		}

		public PlaybackParamsBuilder setStreamUrl(String streamUrl)
		{
			this.streamUrl = streamUrl;
			this.live = false;
			return this;
		}

		/** The signature, sent to the license server in place of an otp. */
		public PlaybackParamsBuilder setDrmLicenseUrl(String drmLicenseUrl)
		{
			this.drmLicenseUrl = drmLicenseUrl;
			this.live = false;
			return this;
		}

		public PlaybackParamsBuilder setMaxWidth(int maxWidth)
		{
			this.maxWidth = maxWidth;
			return this;
		}

		public PlaybackParamsBuilder setMaxHeight(int maxHeight)
		{
			this.maxHeight = maxHeight;
			return this;
		}

		public PlaybackParamsBuilder setTags(String[] tags)
		{
			// Null becomes an empty array, so the built instance never carries null tags.
			this.tags = tags != null ? tags : new String[0];
			return this;
		}

		public PlaybackParams
		build()
		{
			// Can be called repeatedly, and each call builds a new instance from the current
			// settings; it may throw IllegalArgumentException from the range check.
			return new PlaybackParams(streamUrl, drmLicenseUrl, contentId, mimeType, language,
			                          live, cacheKey, startMs, endMs, priority,
			                          autoPlay, muted, looping, maxWidth,
			                          maxHeight, tags, cacheable, sticky);
		}
	}

}
