/*
 * Value holder for the ids that DmsParser reads from a dmsIds object: a manufacturer id, a poster
 * id, and arrays of audio and video ids. equals and hashCode compare the array contents, not the
 * array references.
 */
package com.ralronia.aegis.offline.download;

import java.util.Arrays;

public final class DmsInfo {
    public final long manfId;
    public final long posterId;
    public final long[] audioIds;
    public final long[] videoIds;

    public DmsInfo(long manfId, long posterId, long[] audioIds, long[] videoIds) {
        this.manfId = manfId;
        this.posterId = posterId;
        // Copies both arrays, so later edits to the caller's arrays don't reach this object; a
        // null array throws NullPointerException.
        this.audioIds = Arrays.copyOf(audioIds, audioIds.length);
        this.videoIds = Arrays.copyOf(videoIds, videoIds.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        DmsInfo dmsInfo = (DmsInfo) obj;

        if (manfId != dmsInfo.manfId) return false;
        if (posterId != dmsInfo.posterId) return false;
        if (!Arrays.equals(audioIds, dmsInfo.audioIds)) return false;
        return Arrays.equals(videoIds, dmsInfo.videoIds);
    }

    @Override
    public int hashCode() {
        // Folds each long into an int the way Long.hashCode does. With manfId 1 and posterId 2,
        // the result is 33 before the arrays are mixed in.
        int result = (int) (manfId ^ (manfId >>> 32));
        result = 31 * result + (int) (posterId ^ (posterId >>> 32));
        result = 31 * result + Arrays.hashCode(audioIds);
        result = 31 * result + Arrays.hashCode(videoIds);
        return result;
    }

}
