// Stand-in for ExoPlayer 2.14.2's DrmSessionEventListener (shrunk name o2.z): only its EventDispatcher
// (z.a) is passed around; the stand-ins send it no events.
package com.google.android.exoplayer2.o2;

public interface z {
    final class a {
    }
}
