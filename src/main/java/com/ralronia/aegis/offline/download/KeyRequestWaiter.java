/*
 * Turns the callback-style SafetyNetHandler request into a blocking call. The constructor starts a
 * dedicated handler thread. awaitResult posts manager.start onto that thread's looper and waits on
 * a ConditionVariable until onResult or onError stores its value, quits the thread and opens the
 * condition.
 */
package com.ralronia.aegis.offline.download;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import app.player.exo.PlayerError;
import app.safetynet.SafetyNetHandler;
import app.safetynet.SafetyNetResult;

public class KeyRequestWaiter implements SafetyNetHandler.Callback {
    private final SafetyNetHandler manager;
    private final ConditionVariable condition;
    private final HandlerThread thread;

    private SafetyNetResult result;
    private PlayerError error;

    public KeyRequestWaiter(Context context, String apiKey, String nonce) {
        manager = new SafetyNetHandler(context, apiKey, nonce);
        condition = new ConditionVariable();
        thread = new HandlerThread("SNHC");
        thread.start();
    }

    private void runRequest() {
        manager.start(this);
    }

    // blocks until a result or an error arrives
    public SafetyNetResult awaitResult() throws RequestException {
        // The condition is reset first so the block below waits for this request's callback and
        // does not pass straight through an earlier open.
        condition.close();
        new Handler(thread.getLooper()).post(this::runRequest);
        condition.block();
        // A stored error is checked before the result is returned.
        if (error != null) throw new RequestException(error);
        return result;
    }

    @Override
    public void onResult(SafetyNetResult result) {
        this.result = result;
        thread.quit();
        condition.open();
    }

    @Override
    public void onError(PlayerError playerError) {
        this.error = playerError;
        thread.quit();
        condition.open();
    }

    public static final class RequestException extends Exception {
        public final PlayerError cause;

        public RequestException(PlayerError cause) {
            this.cause = cause;
        }
    }
}
