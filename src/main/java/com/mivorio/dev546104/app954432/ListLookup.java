package com.mivorio.dev546104.app954432;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's figures on its Shoutcast server's status page, /7.html beside the
 * stream. Error -1: the page isn't a status page; -2: the server can't be reached; -3: the server
 * answered with an error. Each error carries the stream's address that was looked up.
 */
public class ListLookup extends MetadataTask<String, LookupResult> {
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_HTTP = -3;

    /** Hears a lookup's result: onError comes first when it failed, then onResult with null. */
    public interface Callback {
        void onResult(LookupResult result);

        default void onError(String url, int error) {
        }
    }

    private final Callback callback;
    private String url;
    private int error;

    public ListLookup(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected LookupResult doInBackground(String... streamUrls) {
        url = streamUrls[0];
        Uri stream = Uri.parse(url);
        HttpURLConnection connection = null;
        try {
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_HTTP);
            }
            LookupResult result = LookupResult.parse(read(connection.getInputStream()));
            return (result != null) ? result : fail(ERROR_NOT_A_STATUS_PAGE);
        }
        catch (IOException e) {
            return fail(ERROR_UNREACHABLE);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private LookupResult fail(int error) {
        this.error = error;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result == null) {
            callback.onError(url, error);
        }
        callback.onResult(result);
    }
}
