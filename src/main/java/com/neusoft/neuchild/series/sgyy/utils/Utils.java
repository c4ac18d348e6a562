/*
 * Static helpers for screen size and shape, settings in private preferences, click debouncing,
 * storage folders and free space, bitmap loading and rounding, per-book engine keys, a once-a-day
 * series price check, and bookmarks read from the reading engine's preferences. Screen width and
 * height are static state that callers set; getDeviceType reads them. Every preferences access
 * goes through prefs with MODE_PRIVATE.
 */
package com.neusoft.neuchild.series.sgyy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Utils {
    /**
     * Folder of the app's files on external storage.
     */
    public static final String LOCAL_PATH = Environment.getExternalStorageDirectory().getPath() + "/neuchild/sgyy/";
    /**
     * Preferences file holding the sound switch, the series price and the day it was fetched.
     */
    private static final String PREFS = "sgyy_settings";
    /**
     * Zero until setDeviceWidth and setDeviceHeight are called.
     */
    private static int sDeviceWidth;
    private static int sDeviceHeight;
    private static long sLastClickTime;

    public static boolean isTablet(Context context) {
        // The LARGE and XLARGE screen size buckets count as tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 0 for a screen nearer 16:10 than 4:3, else 1, from the stored screen size.
     */
    public static int getDeviceType() {
        // Long side over short side, so orientation does not matter; max(1, ...) avoids dividing
        // by zero when sizes are unset. For example, 1280x800 gives 1.6 and returns 0, while
        // 1024x768 gives 1.33 and returns 1. Unset sizes give a ratio of 0 and return 1, and a tie
        // returns 0.
        float ratio = Math.max(sDeviceWidth, sDeviceHeight) * 1f / Math.max(1, Math.min(sDeviceWidth, sDeviceHeight));
        return Math.abs(ratio - 1.6f) <= Math.abs(ratio - 4f / 3) ? 0 : 1;
    }

    public static int getDeviceWidth() {
        return sDeviceWidth;
    }

    public static void setDeviceWidth(int width) {
        sDeviceWidth = width;
    }

    public static int getDeviceHeight() {
        return sDeviceHeight;
    }

    public static void setDeviceHeight(int height) {
        sDeviceHeight = height;
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean isOpenSound(Context context) {
        // Sound is on until it has been set off.
        return prefs(context, PREFS).getBoolean("open_sound", true);
    }

    public static void setOpenSound(Context context, boolean open) {
        prefs(context, PREFS).edit().putBoolean("open_sound", open).apply();
    }

    /**
     * True for a second click within half a second of the last one.
     */
    public static synchronized boolean isFastClick() {
        // uptimeMillis does not jump when the wall clock is changed. Every call moves the last
        // click time, so a steady run of quick clicks keeps returning true.
        long now = SystemClock.uptimeMillis();
        long diff = now - sLastClickTime;
        sLastClickTime = now;
        return diff >= 0 && diff < 500;
    }

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean createFolder(String path) {
        File dir = new File(path);
        // True when the folder already exists or was just made; false when a plain file sits at
        // path or mkdirs fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        // listFiles is null when path is not a folder, and then only the delete below runs.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Depth first, so contents go before their folder. Failures inside show only
                    // as a false result, because a non-empty folder cannot be deleted.
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * True when external storage has less free room than the book needs: its package plus the
     * unpacked files, twice its size.
     */
    public static boolean isDiskFull(String totalSize) {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // totalSize is a byte count as text. For example, "100000000" needs 200,000,000 free
            // bytes; text that is not a number counts as not full.
            return statFs.getAvailableBytes() < Long.parseLong(totalSize) * 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A user who signed in with an account; a temporary account has no name.
     */
    public static boolean isLogin(Context context) {
        return !isEmpty(new UserDataControl(context).getLoginUser().getName());
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static Bitmap getLocalBitmap(String path) {
        // decodeFile gives null for a missing or undecodable file, and getBitmapByPath passes that
        // null on.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static Bitmap getBitmapByPath(String path, int width, int height) {
        Bitmap bitmap = getLocalBitmap(path);
        // Scaled with filtering to exactly width by height, without keeping the aspect ratio.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps the picture only where
        // the mask is, leaving the corners transparent; pixels is the corner radius on both axes.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Drops the view's background image so that it can be freed.
     */
    public static void viewBackgroundImageRecycle(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view != null) {
            // Only drops the view's reference to the drawable; nothing is recycled here.
            view.setBackground(null);
        }
    }

    public static void recycleImage(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Image views also lose their image; every found view loses its background through the
        // call below.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        viewBackgroundImageRecycle(activity, id);
    }

    /**
     * The key the reading engine gets for a book, made once per book and kept.
     */
    public static String getBookUUID(Context context, String bookId) {
        // A separate preferences file maps book id to a random UUID. Once a UUID is stored it is
        // returned on every later call for that book.
        SharedPreferences prefs = prefs(context, "book_uuid");
        String uuid = prefs.getString(bookId, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(bookId, uuid).apply();
        }
        return uuid;
    }

    /**
     * True while the series price has not been fetched today.
     */
    public static boolean isUpdateSeriesPrice(Context context) {
        // True when the stored day differs from today's midnight, for example when never set (0)
        // or set on an earlier day. It becomes false once setSeriesPriceTimestamp has been given
        // getDayTimestamp() on the same day.
        return prefs(context, PREFS).getLong("series_price_timestamp", 0) != getDayTimestamp();
    }

    /**
     * Today's midnight, in milliseconds.
     */
    public static long getDayTimestamp() {
        // Midnight in the local time zone; the value changes only when the date does, so it serves
        // as a per-day key.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void setSeriesPriceTimestamp(Context context, long timestamp) {
        prefs(context, PREFS).edit().putLong("series_price_timestamp", timestamp).apply();
    }

    public static void setSeriesPrice(Context context, String price) {
        prefs(context, PREFS).edit().putString("series_price", price).apply();
    }

    /**
     * The user's bookmarks, which the reading engine keeps as "userId_bookId" = "chapter_page".
     */
    public static ArrayList<Bookmark> loadBookMarkData(Context context, int userId) {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        // Every entry of the engine's bookmark file is read, and keys or values not split into
        // exactly two parts are skipped, as are other users' entries. For example, "7_12" = "3_15"
        // for userId 7 gives book 12, chapter 3, page 15.
        for (Map.Entry<String, ?> entry : prefs(context, Bookmark.PREFS).getAll().entrySet()) {
            String[] key = entry.getKey().split("_");
            String[] value = String.valueOf(entry.getValue()).split("_");
            if (key.length == 2 && value.length == 2 && key[0].equals(String.valueOf(userId))) {
                Bookmark bookmark = new Bookmark();
                bookmark.userId = userId;
                bookmark.bookId = Integer.parseInt(key[1]);
                bookmark.chapterIndex = Integer.parseInt(value[0]);
                bookmark.pageIndex = Integer.parseInt(value[1]);
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    public static List<Bookmark> loadBookMarkData(Context context, int userId, int bookId) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        // Filters this user's full bookmark list down to one book.
        for (Bookmark bookmark : loadBookMarkData(context, userId)) {
            if (bookmark.bookId == bookId) {
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    public static void deleteBookmark(Context context, Bookmark bookmark) {
        // The key is built the way loadBookMarkData splits it, so each user has at most one
        // bookmark per book. commit writes synchronously, unlike the apply calls above.
        prefs(context, Bookmark.PREFS).edit().remove(bookmark.userId + "_" + bookmark.bookId).commit();
    }
}
