// Stand-in for ExoPlayer 2.14.2's MediaItem (shrunk name i1): a URI and its MIME type, built with i1.c;
// i1.h_2 is a side-loaded subtitle.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class i1 {
    public final Uri uri;
    public final String mimeType;

    i1(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    /** Builder. */
    public static final class c {
        private Uri uri;
        private String mimeType;

        public c i(Uri uri) {
            this.uri = uri;
            return this;
        }

        public c e(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public i1 a() {
            return new i1(uri, mimeType);
        }
    }

    /** Subtitle: a text file with its MIME type, language and selection flags. */
    public static final class h_2 {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final int selectionFlags;

        public h_2(Uri uri, String mimeType, String language, int selectionFlags) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.language = language;
            this.selectionFlags = selectionFlags;
        }
    }
}
