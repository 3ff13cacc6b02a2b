// Stand-in for ExoPlayer 2.14.2's LoadErrorHandlingPolicy (shrunk name w2.c0): a(dataType) is the minimum
// number of retries for a failed load of that data type.
package com.google.android.exoplayer2.w2;

public interface c0 {
    int a(int dataType);
}
