package com.mivorio.dev546104.app954432;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL to a file over HTTP, reporting its progress. */
public final class UrlDownloader {

    /** Hears a download's size and, every progress step, how far it is; true from onProgress stops it. */
    public interface ProgressCallback {
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Sends the accept header, and refuses a response of one of the unacceptable MIME types. A
     * download stopped by the callback, or one that fails, leaves no file behind.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + code);
            }
            String type = connection.getContentType();
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(url + ": refused MIME type " + mimeType);
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            if (!copy(connection.getInputStream(), file, callback)) {
                file.delete();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /** False when the callback stopped the copy. */
    private static boolean copy(InputStream input, File file, ProgressCallback callback) throws IOException {
        long done = 0;
        long reported = 0;
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if ((done - reported >= callback.getProgressStep()) && callback.onProgress(reported = done)) {
                    return false;
                }
            }
        }
        catch (IOException e) {
            file.delete();
            throw e;
        }
        return (done == reported) || !callback.onProgress(done);
    }
}
