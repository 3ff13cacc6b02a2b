package device.adb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Reads the ADB setting on the main looper once a second until stopped, and tells the listener
 * each time it finds ADB on.
 */
public final class AdbMonitor {
    private static final long PERIOD_MS = 1000;

    public interface Listener {
        void onAdbStateChecked();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (listener == null) return;
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0) {
                listener.onAdbStateChecked();
            }
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public AdbMonitor(Context context) {
        this.context = context;
    }

    public void start(Listener listener) {
        this.listener = listener;
        handler.removeCallbacks(check);
        handler.post(check);
    }

    public void stop() {
        listener = null;
        handler.removeCallbacks(check);
    }
}
