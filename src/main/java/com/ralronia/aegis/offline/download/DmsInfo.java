package com.ralronia.aegis.offline.download;

import java.util.Arrays;

public final class DmsInfo {
    public final long manfId;
    public final long posId;
    public final long[] audIds;
    public final long[] vidIds;

    public DmsInfo(long manfId, long posId, long[] audIds, long[] vidIds) {
        this.manfId = manfId;
        this.posId = posId;
        // Copies the arrays so later changes by the caller do not show through. Null arrays throw.
        this.audIds = Arrays.copyOf(audIds, audIds.length);
        this.vidIds = Arrays.copyOf(vidIds, vidIds.length);
    }

    /**
     * Compares array contents, not references, and hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        DmsInfo dmsInfo = (DmsInfo) obj;

        if (manfId != dmsInfo.manfId) return false;
        if (posId != dmsInfo.posId) return false;
        if (!Arrays.equals(audIds, dmsInfo.audIds)) return false;
        return Arrays.equals(vidIds, dmsInfo.vidIds);
    }

    @Override
    public int hashCode() {
        int result = (int) (manfId ^ (manfId >>> 32));
        result = 31 * result + (int) (posId ^ (posId >>> 32));
        result = 31 * result + Arrays.hashCode(audIds);
        result = 31 * result + Arrays.hashCode(vidIds);
        return result;
    }

}
