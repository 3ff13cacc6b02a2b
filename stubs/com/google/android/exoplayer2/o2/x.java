// Stand-in for ExoPlayer 2.14.2's DrmSession (shrunk name o2.x): only its exception x.a is used, which
// wraps why keys could not be had (an n0 for a failed key request). It is unchecked here because
// OfflineLicenseDownloader.getKeySet declares nothing while LicenseDownloadStep catches it.
package com.google.android.exoplayer2.o2;

public interface x {
    final class a extends RuntimeException {
        public a(Throwable cause) {
            super(cause);
        }
    }
}
