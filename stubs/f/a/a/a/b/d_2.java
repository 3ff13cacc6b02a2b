// Stand-in for Play services' GoogleApiAvailability (shrunk name f.a.a.a.b.d_2): k() the instance;
// e(context) the availability, 0 (success): the stand-in services are always there.
package f.a.a.a.b;

import android.content.Context;

public final class d_2 {
    private static final d_2 INSTANCE = new d_2();

    private d_2() {
    }

    public static d_2 k() {
        return INSTANCE;
    }

    public int e(Context context) {
        return 0;
    }
}
