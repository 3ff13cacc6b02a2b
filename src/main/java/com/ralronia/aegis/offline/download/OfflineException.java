/*
 * Carries an error code, a sub-code and a detail string; the message joins them, so (2, 5, "io")
 * reads [2, 5, io].
 */
package com.ralronia.aegis.offline.download;

public class OfflineException extends Exception {
    public final String detail;
    public final int subCode;
    public final int errorCode;

    public OfflineException(int errorCode, int subCode, String detail, Throwable cause) {
        super("[" + errorCode + ", " + subCode + ", " + detail + "]", cause);
        this.errorCode = errorCode;
        this.subCode = subCode;
        this.detail = detail;
    }
}
