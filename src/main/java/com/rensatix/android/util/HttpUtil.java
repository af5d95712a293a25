/*
 * Blocking HTTP and file helpers built on HttpURLConnection, each request using 20 second connect
 * and read timeouts and asking for gzip. openStream unwraps the body when the server answers with
 * gzip, and readStream collects any stream into a UTF-8 string, which fetchString and readFile
 * both reuse. downloadFile writes into a sibling ".dl" file and renames it over the destination
 * only after the whole body is stored, optionally skipping the transfer when the server copy is
 * not newer. The remaining helpers derive a file name from a URL, append encoded query parameters
 * and decode a scaled bitmap.
 */
package com.rensatix.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class HttpUtil {
    public static String fetchString(URL url) throws IOException {
        HttpURLConnection httpUrlConnection = null;
        InputStream is = null;
        try {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(20000);
            httpUrlConnection.setReadTimeout(20000);
            httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
            is = openStream(httpUrlConnection);
            // The stream is closed in finally before the connection is dropped, whether reading
            // succeeded or threw.
            return readStream(is);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore exception on close
                }
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }
    }

    /**
     * Returns the last path segment: "/feeds/stops.json" gives "stops.json", "/feeds/" gives "",
     * and a path with no slash, including "", is returned unchanged.
     */
    public static String getFileName(URL url) {
        String path = url.getPath();
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0)
            return path;
        if (lastSlash >= path.length())
            return "";
        return path.substring(lastSlash + 1);
    }

    public static String readFile(File file) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return readStream(inputStream);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    public static URL buildUrl(String base, List<NameValuePair> queryParams)
            throws MalformedURLException {
        String frag = base.endsWith("?") ? "" : "?";
        return new URL(base + frag + URLEncodedUtils.format(queryParams, "UTF-8"));
    }

    public static void downloadFile(URL url, File dest) throws IOException {
        downloadFile(url, dest, true);
    }

    /**
     * Returns false when the transfer is skipped and true when dest was replaced; the
     * single-argument overload always forces the download.
     */
    public static boolean downloadFile(URL url, File dest, boolean forceDownload) throws IOException {
        HttpURLConnection httpUrlConnection = null;
        InputStream is = null;
        BufferedOutputStream fos = null;
        final byte[] buffer = new byte[8192];
        try {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(20000);
            httpUrlConnection.setReadTimeout(20000);
            httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
            if (!forceDownload && dest.exists() && dest.canRead()) {
                long localModTime = dest.lastModified();
                // HttpURLConnection reports 0 when the server sends no Last-Modified, which is
                // never newer than the local time, so the existing file is kept.
                long serverModTime = httpUrlConnection.getLastModified();
                if (serverModTime <= localModTime)
                    return false;
            }

            is = openStream(httpUrlConnection);
            // Any leftover ".dl" file from an earlier interrupted transfer is removed first so the
            // new body starts from empty.
            File tmpDest = new File(dest.getAbsolutePath() + ".dl");
            if (tmpDest.exists())
                tmpDest.delete();
            fos = new BufferedOutputStream(new FileOutputStream(tmpDest));
            int numBytes;
            while ((numBytes = is.read(buffer)) >= 0)
                fos.write(buffer, 0, numBytes);
            // Flushed and closed before dest is touched, so a failed write keeps the old copy.
            fos.close();
            if (dest.exists())
                dest.delete();
            // If the rename fails the partial ".dl" file is removed and the caller gets an
            // IOException; dest has already been deleted at this point.
            if (!tmpDest.renameTo(dest)) {
                tmpDest.delete();
                throw new IOException("Unable to rename downloaded file");
            }
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore exception on close
                }
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
            if (fos != null)
                fos.close();
        }
        return true;
    }

    /**
     * Bytes are gathered first and decoded once at the end, so a multibyte UTF-8 character split
     * across two 8192-byte reads still decodes correctly.
     */
    public static String readStream(InputStream is) throws IOException {
        final byte[] buffer = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int numBytes;
        while ((numBytes = is.read(buffer)) >= 0)
            bos.write(buffer, 0, numBytes);
        return bos.toString("UTF-8");
    }

    /**
     * Treats the file as drawn for xxhdpi (480 dpi) and scales to the screen: on a 240 dpi device
     * the bitmap comes out at half its pixel size.
     */
    public static Bitmap decodeScaledBitmap(Resources res, File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        opts.inTargetDensity = res.getDisplayMetrics().densityDpi;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * Only an exact "gzip" Content-Encoding is unwrapped; a missing header or any other value
     * returns the raw stream.
     */
    private static InputStream openStream(URLConnection conn) throws IOException {
        String encoding = conn.getHeaderField("Content-Encoding");
        if ("gzip".equals(encoding))
            return new GZIPInputStream(conn.getInputStream());
        return conn.getInputStream();
    }
}
