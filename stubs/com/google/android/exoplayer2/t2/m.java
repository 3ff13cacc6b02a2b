// Stand-in for ExoPlayer 2.14.2's BaseMediaSource (shrunk name t2.m): keeps the load listeners and loads
// through a data source, reporting each load (P started, U completed, i0 failed) on the listener's handler.
package com.google.android.exoplayer2.t2;

import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import com.google.android.exoplayer2.w2.n;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class m implements g0 {
    private final List<Pair<Handler, i0>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void n(Handler handler, i0 listener) {
        listeners.add(Pair.create(handler, listener));
    }

    protected final byte[] load(n dataSource, Uri uri, int dataType, int trackType) throws IOException {
        z info = new z(new com.google.android.exoplayer2.w2.q(uri));
        c0 data = new c0(dataType, trackType);
        dispatch(l -> l.P(0, null, info, data));
        try {
            byte[] bytes = dataSource.load(info.a);
            dispatch(l -> l.U(0, null, info, data));
            return bytes;
        } catch (IOException e) {
            dispatch(l -> l.i0(0, null, info, data, e, false));
            throw e;
        }
    }

    private void dispatch(Consumer<i0> event) {
        for (Pair<Handler, i0> listener : listeners) {
            listener.first.post(() -> event.accept(listener.second));
        }
    }

    /** Resolves a reference (e.g. a BaseURL) against the URL of the document holding it. */
    public static String resolve(String base, String reference) {
        return URI.create(base).resolve(reference.trim()).toString();
    }
}
