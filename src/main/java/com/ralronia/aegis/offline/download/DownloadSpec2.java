/*
 * Holds the parameters of one download session as public final fields and defines value equality
 * over all fifteen of them. The constructor stores each argument as given, so the two lists and
 * the track id array stay shared with the caller, and changing their contents afterwards changes
 * what equals and hashCode return. equals and hashCode walk the fields in the same order with the
 * same null rules, so equal specs always hash alike.
 */
package com.ralronia.aegis.offline.download;

import app.media.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parameters of a download session.
 */
public final class DownloadSpec2 {

    public final String downloadId;
    public final String type;
    public final String meta;
    public final String manifestUrl;
    public final String licenseUrl;
    public final String licenseTokenParams;
    /**
     * Compared with List.equals, so two specs match only if their URLs are equal element by
     * element and in the same order; both lists must be non-null.
     */
    public final ArrayList<String> audioUrls;
    public final ArrayList<String> videoUrls;

    public final String posterUrl;
    public final String directory;
    public final String posterFileName;
    public final String outputFileName;
    public final String manifestFileName;
    public final MediaInfo owner;
    /**
     * Compared and hashed by content through Arrays, which also accepts null here: two null arrays
     * are equal and a null array hashes to 0.
     */
    public final int[] trackIds;

    public DownloadSpec2(String downloadId, String type, String meta, String manifestUrl, String licenseUrl, String licenseTokenParams,
                         ArrayList<String> audioUrls, ArrayList<String> videoUrls, String posterUrl, String directory,
                         String posterFileName, String outputFileName, String manifestFileName, MediaInfo owner, int[] trackIds) {
        // Assigns references directly with no copying or validation, so a null in a field that
        // equals dereferences fails only later, when equals or hashCode runs.
        this.downloadId = downloadId;
        this.type = type;
        this.meta = meta;
        this.manifestUrl = manifestUrl;
        this.licenseUrl = licenseUrl;
        this.licenseTokenParams = licenseTokenParams;
        this.audioUrls = audioUrls;
        this.videoUrls = videoUrls;
        this.posterUrl = posterUrl;
        this.directory = directory;
        this.posterFileName = posterFileName;
        this.outputFileName = outputFileName;
        this.manifestFileName = manifestFileName;
        this.owner = owner;
        this.trackIds = trackIds;
    }

    /**
     * downloadId, type, audioUrls and videoUrls are dereferenced without a null check, so they
     * must be non-null or this throws NullPointerException. The other object fields may be null,
     * and two nulls count as equal. trackIds is compared by content, not identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check admits only DownloadSpec2 itself; since the class is final this
        // gives the same answer as instanceof.
        if (o == null || getClass() != o.getClass()) return false;

        DownloadSpec2 that = (DownloadSpec2) o;

        if (!downloadId.equals(that.downloadId)) return false;
        if (!type.equals(that.type)) return false;
        if (meta != null ? !meta.equals(that.meta) : that.meta != null) return false;
        if (manifestUrl != null ? !manifestUrl.equals(that.manifestUrl) : that.manifestUrl != null) return false;
        if (licenseUrl != null ? !licenseUrl.equals(that.licenseUrl) : that.licenseUrl != null) return false;
        if (licenseTokenParams != null ? !licenseTokenParams.equals(that.licenseTokenParams) : that.licenseTokenParams != null) return false;
        if (!audioUrls.equals(that.audioUrls)) return false;
        if (!videoUrls.equals(that.videoUrls)) return false;
        if (posterUrl != null ? !posterUrl.equals(that.posterUrl) : that.posterUrl != null) return false;
        if (directory != null ? !directory.equals(that.directory) : that.directory != null) return false;
        if (posterFileName != null ? !posterFileName.equals(that.posterFileName) : that.posterFileName != null) return false;
        if (outputFileName != null ? !outputFileName.equals(that.outputFileName) : that.outputFileName != null)
            return false;
        if (manifestFileName != null ? !manifestFileName.equals(that.manifestFileName) : that.manifestFileName != null)
            return false;
        if (owner != null ? !owner.equals(that.owner) : that.owner != null) return false;
        return Arrays.equals(trackIds, that.trackIds);
    }

    @Override
    public int hashCode() {
        // Starts from the two fields that equals requires non-null, then folds in each further
        // field with the usual 31 multiplier, a null field adding 0. For example, after the first
        // two steps result is 31 * downloadId.hashCode() + type.hashCode(), and each later null
        // field just multiplies it by 31.
        int result = downloadId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (meta != null ? meta.hashCode() : 0);
        result = 31 * result + (manifestUrl != null ? manifestUrl.hashCode() : 0);
        result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        result = 31 * result + (licenseTokenParams != null ? licenseTokenParams.hashCode() : 0);
        result = 31 * result + audioUrls.hashCode();
        result = 31 * result + videoUrls.hashCode();
        result = 31 * result + (posterUrl != null ? posterUrl.hashCode() : 0);
        result = 31 * result + (directory != null ? directory.hashCode() : 0);
        result = 31 * result + (posterFileName != null ? posterFileName.hashCode() : 0);
        result = 31 * result + (outputFileName != null ? outputFileName.hashCode() : 0);
        result = 31 * result + (manifestFileName != null ? manifestFileName.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(trackIds);
        return result;
    }
}
