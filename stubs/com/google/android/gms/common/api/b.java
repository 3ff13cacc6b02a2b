// Stand-in for Play services' ApiException (shrunk name com.google.android.gms.common.api.b): a failed
// call with its status code a().
package com.google.android.gms.common.api;

public class b extends Exception {
    private final int statusCode;

    public b(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int a() {
        return statusCode;
    }
}
