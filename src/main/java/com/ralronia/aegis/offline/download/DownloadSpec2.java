package com.ralronia.aegis.offline.download;

import app.media.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parameters of a download session.
 */
public final class DownloadSpec2 {

    /**
     * The constructor keeps the caller's lists and array without copying, so changing them later
     * also changes equals and hashCode results.
     */
    public final String downloadId;
    public final String mediaId;
    public final String audioUrl;
    public final String baseUrl;
    public final String token;
    public final String keyId;
    public final ArrayList<String> tracks;
    public final ArrayList<String> extraUrls;

    public final String nameHint;
    public final String directory;
    public final String fileName;
    public final String outputFileName;
    public final String manifestFileName;
    public final MediaInfo owner;
    public final int[] trackTypes;

    public DownloadSpec2(String downloadId, String mediaId, String audioUrl, String baseUrl, String token, String keyId,
                         ArrayList<String> tracks, ArrayList<String> extraUrls, String nameHint, String directory,
                         String fileName, String outputFileName, String manifestFileName, MediaInfo owner, int[] trackTypes) {
        this.downloadId = downloadId;
        this.mediaId = mediaId;
        this.audioUrl = audioUrl;
        this.baseUrl = baseUrl;
        this.token = token;
        this.keyId = keyId;
        this.tracks = tracks;
        this.extraUrls = extraUrls;
        this.nameHint = nameHint;
        this.directory = directory;
        this.fileName = fileName;
        this.outputFileName = outputFileName;
        this.manifestFileName = manifestFileName;
        this.owner = owner;
        this.trackTypes = trackTypes;
    }

    /**
     * downloadId, mediaId, tracks and extraUrls are dereferenced without a null check, so they
     * must be non-null or this throws NullPointerException. The other object fields may be null,
     * and two nulls count as equal. trackTypes is compared by content, not identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadSpec2 that = (DownloadSpec2) o;

        if (!downloadId.equals(that.downloadId)) return false;
        if (!mediaId.equals(that.mediaId)) return false;
        if (audioUrl != null ? !audioUrl.equals(that.audioUrl) : that.audioUrl != null) return false;
        if (baseUrl != null ? !baseUrl.equals(that.baseUrl) : that.baseUrl != null) return false;
        if (token != null ? !token.equals(that.token) : that.token != null) return false;
        if (keyId != null ? !keyId.equals(that.keyId) : that.keyId != null) return false;
        if (!tracks.equals(that.tracks)) return false;
        if (!extraUrls.equals(that.extraUrls)) return false;
        if (nameHint != null ? !nameHint.equals(that.nameHint) : that.nameHint != null) return false;
        if (directory != null ? !directory.equals(that.directory) : that.directory != null) return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) return false;
        if (outputFileName != null ? !outputFileName.equals(that.outputFileName) : that.outputFileName != null)
            return false;
        if (manifestFileName != null ? !manifestFileName.equals(that.manifestFileName) : that.manifestFileName != null)
            return false;
        if (owner != null ? !owner.equals(that.owner) : that.owner != null) return false;
        return Arrays.equals(trackTypes, that.trackTypes);
    }

    /**
     * Must stay in step with equals. A field added to one must be added to the other. The same
     * four fields must be non-null, and null fields contribute 0.
     */
    @Override
    public int hashCode() {
        int result = downloadId.hashCode();
        result = 31 * result + mediaId.hashCode();
        result = 31 * result + (audioUrl != null ? audioUrl.hashCode() : 0);
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        result = 31 * result + (keyId != null ? keyId.hashCode() : 0);
        result = 31 * result + tracks.hashCode();
        result = 31 * result + extraUrls.hashCode();
        result = 31 * result + (nameHint != null ? nameHint.hashCode() : 0);
        result = 31 * result + (directory != null ? directory.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (outputFileName != null ? outputFileName.hashCode() : 0);
        result = 31 * result + (manifestFileName != null ? manifestFileName.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(trackTypes);
        return result;
    }
}
