/*
 * Opens an HTTP connection with timeouts and optional headers, tests the answer's content type
 * against a list, and streams the body into a file under a listener's control. Callers use
 * openConnection first, may then test the type, and then call copyToFile. Once copyToFile has the
 * input stream, it closes the stream and disconnects in every outcome: completed, stopped or
 * failed. The listener steers the copy through three calls: the total size before the first read,
 * the buffer size once, and a progress report after each chunk whose answer can stop the copy.
 */
package com.pelsazo.Dubstep.Radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP download steps of FileDownloader.
 */
public class DownloadUtils {

    /**
     * Told of a copy's size and progress; it sets the size of the chunks between progress reports
     * and may stop the copy.
     */
    public interface ProgressListener {
        /**
         * @param progressBytes The bytes copied so far.
         * @return true to stop the copy.
         */
        boolean onProgress(long progressBytes);

        /**
         * Read once per copy to size the buffer, so each progress report except the last comes
         * after exactly this many bytes.
         */
        int getBufferSize();

        /**
         * Called before the first read; -1 when the size is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * @param acceptHeader The Accept request header, or null for none.
     * @param userAgent The User-Agent request header, or null for the default.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Nothing is sent yet; the request goes out when the answer is first read, so the timeouts
        // and headers set below still apply.
        URLConnection connection = new URL(url).openConnection();
        // Only http and https URLs give an HttpURLConnection; any other scheme is refused here
        // before a header is set.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * @return true if the answer's content type, without parameters, is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Everything from the first ';' is dropped and the rest is trimmed, so "audio/mpeg;
        // charset=x" matches "audio/mpeg", ignoring case. An answer with no Content-Type header
        // matches nothing.
        int end = contentType.indexOf(';');
        if (end >= 0) {
            contentType = contentType.substring(0, end);
        }
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(contentType.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the answer's body into target, reporting progress after each full buffer. The body
     * goes to target's name plus ".part" first and is renamed to target when complete, so a
     * stopped or failed copy leaves no target file.
     *
     * @return true if the copy completed, false if the listener stopped it.
     */
    public static boolean copyToFile(HttpURLConnection connection, File target, ProgressListener listener) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            // The listener gets -1 when the length header is absent, and it gets the value before
            // any byte is read.
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            File part = new File(target.getPath() + ".part");
            OutputStream out = new FileOutputStream(part);
            boolean complete = false;
            try {
                boolean stopped = false;
                long progressBytes = 0;
                int count;
                // fill returns full buffers until the last one, so with an 8192-byte buffer and a
                // 20000-byte body the listener sees 8192, 16384 and 20000, and then fill returns
                // 0. A true from the listener ends the loop before the next read.
                while (!stopped && ((count = fill(in, buffer)) > 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    stopped = listener.onProgress(progressBytes);
                }
                // An exception thrown in the loop skips this line and leaves complete false, just
                // as a stop by the listener does.
                complete = !stopped;
            } finally {
                out.close();
                // The file is closed before it is deleted, so the .part file goes away after both
                // a stop and a failure.
                if (!complete) {
                    part.delete();
                }
            }
            // A complete copy that cannot be renamed is deleted and reported as an IOException, so
            // true is returned only once the target file exists.
            if (complete && !part.renameTo(target)) {
                part.delete();
                throw new IOException("Unable to write " + target.getPath());
            }
            return complete;
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int read;
        // read may return fewer bytes than asked for, so it is called again until the buffer is
        // full or it returns -1. A short last chunk returns its real size, and 0 means the stream
        // had already ended.
        while ((count < buffer.length) && ((read = in.read(buffer, count, buffer.length - count)) != -1)) {
            count += read;
        }
        return count;
    }
}
