/*
 * Network helpers for the store server: a connectivity check, a connection factory with fixed
 * timeouts, a JSON GET used by the onlineupdate classes, and a whole-file download. requestJson
 * and downloadFile both open connections through open, so both get the same timeouts. Cover and
 * gallery folders sit under Utils.LOCAL_PATH.
 */
package com.neusoft.neuchild.series.sgyy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class InternetUtils {
    /**
     * The store server's address: the setting "store.server", by default this machine.
     */
    public static String sServerUrl = System.getProperty("store.server", "http://127.0.0.1:8765");
    public static final String BOOK_COVER_SAVE_LOC_PATH = Utils.LOCAL_PATH + "cover/";
    public static final String BOOK_GALLERY_COVER_SAVE_LOC_PATH = Utils.LOCAL_PATH + "gallery/";

    public static boolean isNetworkActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 20 s between reads; a stalled read throws, which requestJson turns
        // into null.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        return connection;
    }

    /**
     * Asks the store server at path with the given name/value pairs; the answer's JSON, or null
     * when the server can't be reached or answers no JSON.
     */
    public static JsonObject requestJson(String path, Object... params) {
        StringBuilder url = new StringBuilder(sServerUrl).append(path);
        // Pairs are name, value, and an odd last item is skipped. Only values are URL-encoded. For
        // example, ("/user/login", "account", "a b", "password", "x") gives
        // /user/login?account=a+b&password=x.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = open(url.toString());
            try (InputStream in = connection.getInputStream()) {
                // An HTTP error status makes getInputStream throw, and an answer that is not a
                // JSON object fails in getAsJsonObject; both end in the catch below as null.
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("InternetUtils", path + ": " + e);
            return null;
        }
    }

    /**
     * Saves the file at url to path, writing it whole or not at all.
     */
    public static void downloadFile(String url, String path) throws IOException, InterruptedException {
        File target = new File(path);
        target.getParentFile().mkdirs();
        // Bytes go to a .part file beside the target, and only a finished download is renamed to
        // path, so a failed or interrupted one never replaces the target.
        File part = new File(path + ".part");
        HttpURLConnection connection = open(url);
        try {
            // A 404 is raised as FileNotFoundException, which callers can tell apart from other
            // IOExceptions.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per 8 KB block. Thread.interrupted clears the flag, so the
                    // interrupt is reported only through this exception.
                    if (Thread.interrupted()) {
                        throw new InterruptedException(url);
                    }
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
        // Rename failure is reported as an IOException naming the target path.
        if (!part.renameTo(target)) {
            throw new IOException("cannot write " + path);
        }
    }
}
