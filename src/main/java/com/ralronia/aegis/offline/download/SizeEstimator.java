package com.ralronia.aegis.offline.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sums the sizes of the given URLs, each read from the Content-Length of a HEAD request.
 */
public class SizeEstimator {

    /* network operations: not on the main thread */
    public long estimate(ArrayList<String> urls) throws IOException {
        long total = 0;
        for (String url : urls) {
            total += sizeOf(url);
        }
        return total;
    }

    private static long sizeOf(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("HTTP " + status + " for " + url);
            long size = connection.getContentLengthLong();
            if (size < 0) throw new IOException("size unknown for " + url);
            return size;
        } finally {
            connection.disconnect();
        }
    }
}
