// Stand-in for ExoPlayer 2.14.2's ExoPlayer interface (shrunk name z0): the player calls the project makes.
package com.google.android.exoplayer2;

public interface z0 {
    /** Current position, ms. */
    long x();

    /** Duration, ms; s0.TIME_UNSET when unknown. */
    long e();

    /** Seeks, ms. */
    void f(long positionMs);

    /** Whether it plays now (play when ready, and ready). */
    boolean d();

    /** Sets play when ready. */
    void c(boolean playWhenReady);

    /** Sets the playback parameters. */
    void b(r1 parameters);

    /** Sets the audio volume, 0 to 1. */
    void g(float volume);

    /** Number of renderers. */
    int n();

    /** Track type of a renderer: 1 audio, 2 video, 3 text. */
    int w(int renderer);

    /** Current track selections, one per renderer. */
    com.google.android.exoplayer2.v2.l v();

    /** Buffered position, ms. */
    long k();

    /** State: 1 idle, 2 buffering, 3 ready, 4 ended. */
    int m();

    /** Releases the player. */
    void a();

    /** Stops: back to idle, keeping the media source for a new prepare. */
    void stop();
}
