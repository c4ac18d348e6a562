/*
 * Sends usage events to the store server through InternetUtils.requestJson, each to /stat/ plus an
 * event name with name/value pairs. Events that begin something (startup, download, page) return
 * the server's id. The caller later passes that id to the matching end event as startId,
 * downloadId or readId (quit, downloaded, quitread). The other calls drop the answer.
 */
package com.neusoft.neuchild.series.sgyy.onlineupdate;

import com.google.gson.JsonObject;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;

/**
 * Reports usage to the store's server; the methods that start something return the server's id
 * for it, null when it was not reached.
 */
public class StatisticsUtils {
    /**
     * params alternate name, value, and requestJson builds the query from them in pairs. The
     * result is the answer's "id" as a string, or null when there was no JSON or no id, so
     * returned ids may be null.
     */
    private static String report(String event, Object... params) {
        JsonObject answer = InternetUtils.requestJson("/stat/" + event, params);
        return answer == null || !answer.has("id") ? null : answer.get("id").getAsString();
    }

    public static void signup(int userId, String version, String channel) {
        report("signup", "userId", userId, "version", version, "channel", channel);
    }

    /**
     * The id returned here is what quit expects as startId.
     */
    public static String startUp(int userId, String version, String channel) {
        return report("startup", "userId", userId, "version", version, "channel", channel);
    }

    public static void quit(String startId, String version) {
        report("quit", "startId", startId, "version", version);
    }

    /**
     * The id returned here is what downloaded expects as downloadId.
     */
    public static String download(int userId, String version, String channel, int bookId) {
        return report("download", "userId", userId, "version", version, "channel", channel, "bookId", bookId);
    }

    /**
     * Same event as the shorter overload, with publisherId and seriesId added to the query.
     */
    public static String download(int userId, String version, String channel, int bookId, int publisherId, int seriesId) {
        return report("download", "userId", userId, "version", version, "channel", channel, "bookId", bookId,
                "publisherId", publisherId, "seriesId", seriesId);
    }

    public static void downloaded(String downloadId, String version) {
        report("downloaded", "downloadId", downloadId, "version", version);
    }

    /**
     * The float price reaches the query through String.valueOf, so 6f is sent as "6.0".
     */
    public static void purchase(int userId, String version, String channel, int bookId, float price) {
        report("purchase", "userId", userId, "version", version, "channel", channel, "bookId", bookId, "price", price);
    }

    public static void purchase(int userId, String version, String channel, int bookId, float price, int publisherId,
                                int seriesId) {
        report("purchase", "userId", userId, "version", version, "channel", channel, "bookId", bookId, "price", price,
                "publisherId", publisherId, "seriesId", seriesId);
    }

    /**
     * The id returned here is what quitReading expects as readId.
     */
    public static String turnToPage(int userId, String version, String channel, int bookId, int chapter, int page,
                                    String pageName) {
        return report("page", "userId", userId, "version", version, "channel", channel, "bookId", bookId,
                "chapter", chapter, "page", page, "pageName", pageName);
    }

    public static void quitReading(String readId, String version) {
        report("quitread", "readId", readId, "version", version);
    }
}
