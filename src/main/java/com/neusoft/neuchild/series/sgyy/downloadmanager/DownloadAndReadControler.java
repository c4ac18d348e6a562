/*
 * Runs one thread per book that fetches its package into a .zip beside the book's local folder,
 * resuming from the bytes already on disk, then unpacks it and deletes the archive. Per-mille
 * progress, completion and errors go to the book's newest queue row and to both listener slots,
 * called on the download thread. A finished or failed download starts the oldest waiting book if
 * nothing else is downloading, and nothing starts before startDownloadService.
 */
package com.neusoft.neuchild.series.sgyy.downloadmanager;

import android.content.Context;
import android.util.Log;

import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.DownloadQueue;
import com.neusoft.neuchild.series.sgyy.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads book packages into their local folders, unpacked, one task per book, and keeps the
 * queue rows' state and progress. The shelf (home screen) and the book summary (detail screen)
 * each have a listener slot; both are told.
 */
public class DownloadAndReadControler {
    private static final String TAG = "DownloadAndReadControler";

    public interface OnDownloadLocalListener {
        void onProgressChanged(int bookId, int progress);

        void onDownloadError(int bookId, int errorCode);

        void onDownloadComplete(int bookId);

        void onDownloadNextBook(int bookId);
    }

    private final BookDataControl mBookDataControl;
    /**
     * Running tasks by book id, guarded by this object's lock, so a book has at most one active
     * task.
     */
    private final Map<Integer, Task> mTasks = new HashMap<Integer, Task>();
    /**
     * Volatile because download threads read the listeners while screens set or clear them; either
     * may be null.
     */
    private volatile OnDownloadLocalListener mShelfListener;
    private volatile OnDownloadLocalListener mSummaryListener;
    private boolean mStarted = false;

    public DownloadAndReadControler(Context context) {
        mBookDataControl = new BookDataControl(context);
    }

    public boolean startDownloadService() {
        mStarted = true;
        return mStarted;
    }

    public void setOnDownloadLocalListenerForBookShelf(OnDownloadLocalListener listener) {
        mShelfListener = listener;
    }

    public void setOnDownloadLocalListenerForBookSummary(OnDownloadLocalListener listener) {
        mSummaryListener = listener;
    }

    private OnDownloadLocalListener[] listeners() {
        return new OnDownloadLocalListener[]{mShelfListener, mSummaryListener};
    }

    /**
     * Downloads the book's package from url into its filePathLocal folder, unpacked, going on
     * from what a paused download left.
     */
    public synchronized void startPackageDownloadTask(int bookId, String url) {
        // A second start for a book that is already running does nothing.
        if (mStarted && !mTasks.containsKey(bookId)) {
            Task task = new Task(bookId, url);
            mTasks.put(bookId, task);
            new Thread(task, "download-" + bookId).start();
        }
    }

    /**
     * Stops the book's download and keeps what has arrived.
     */
    public synchronized void pausePackageDownloadTask(int bookId, String url) {
        // Removing the task at once lets a new start for the same book create a fresh task even
        // while the old thread is still winding down.
        Task task = mTasks.remove(bookId);
        if (task != null) {
            task.mCancelled = true;
        }
    }

    /**
     * Stops the book's download and deletes its files.
     */
    public void removePackageDownloadTask(int bookId, String url) {
        // The task is cancelled before the book's .zip and unpacked folder are deleted.
        pausePackageDownloadTask(bookId, url);
        Book book = mBookDataControl.getBookForId(bookId);
        if (book != null && book.getFilePathLocal() != null) {
            Utils.deleteFile(book.getFilePathLocal() + ".zip");
            Utils.deleteDirectory(book.getFilePathLocal());
        }
    }

    private synchronized boolean finished(Task task) {
        // True only when this exact task was still registered and not cancelled, so a paused task,
        // or one replaced by a restart, stays silent; remove(key, value) keeps an old task from
        // removing its successor.
        return mTasks.remove(task.mBookId, task) && !task.mCancelled;
    }

    private void saveRow(int bookId, int state, int perMille) {
        // Updates only the book's newest row; with no row, nothing is saved.
        DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(bookId);
        if (queue != null) {
            queue.setState(state);
            queue.setCompletePercent(perMille);
            mBookDataControl.addDownloadQueue(queue);
        }
    }

    /**
     * Starts the oldest waiting book while nothing else is downloading; a finished or failed
     * download ends its book's turn.
     */
    private void startNextBook() {
        DownloadQueue next = mBookDataControl.getDownloadQueueByState(4);
        Book book = next == null ? null : mBookDataControl.getBookForId(next.getBookid());
        // Stops when no waiting row exists, its book is unknown, or another row is still
        // downloading. The finishing task has already set its own row to 5 or 6, so it no longer
        // counts as downloading.
        if (book == null || mBookDataControl.getDownloadQueueByState(1) != null) {
            return;
        }
        // The row is marked downloading before the task starts, and the book's file path serves as
        // the download URL.
        next.setState(1);
        mBookDataControl.addDownloadQueue(next);
        startPackageDownloadTask(book.getId(), book.getFilePath());
        for (OnDownloadLocalListener listener : listeners()) {
            if (listener != null) {
                listener.onDownloadNextBook(book.getId());
            }
        }
    }

    private class Task implements Runnable {
        final int mBookId;
        final String mUrl;
        /**
         * Set by pause from another thread; volatile so the download loop sees it on its next
         * read.
         */
        volatile boolean mCancelled = false;

        Task(int bookId, String url) {
            mBookId = bookId;
            mUrl = url;
        }

        @Override
        public void run() {
            try {
                Book book = mBookDataControl.getBookForId(mBookId);
                // A missing book or folder takes the IOException path, so the row becomes an error
                // and the listeners hear of it.
                if (book == null || book.getFilePathLocal() == null) {
                    throw new IOException("no local folder for book " + mBookId);
                }
                File zip = new File(book.getFilePathLocal() + ".zip");
                boolean complete;
                // A paused task may still be writing its last piece; its successor waits for it.
                synchronized (zip.getPath().intern()) {
                    complete = download(zip);
                    if (complete) {
                        unzip(zip, new File(book.getFilePathLocal()));
                        zip.delete();
                    }
                }
                // Both conditions are needed: a task paused after it had already unpacked still
                // reports nothing.
                if (complete && finished(this)) {
                    saveRow(mBookId, 5, 1000);
                    for (OnDownloadLocalListener listener : listeners()) {
                        if (listener != null) {
                            listener.onDownloadComplete(mBookId);
                        }
                    }
                    startNextBook();
                }
            } catch (IOException e) {
                Log.e(TAG, "download of book " + mBookId + " failed: " + e);
                if (finished(this)) {
                    // State 6 resets the shown progress to 0, but the partial .zip stays, so a
                    // later start resumes from its length.
                    saveRow(mBookId, 6, 0);
                    for (OnDownloadLocalListener listener : listeners()) {
                        if (listener != null) {
                            listener.onDownloadError(mBookId, -1);
                        }
                    }
                    startNextBook();
                }
            }
        }

        /**
         * True when the whole package has arrived, false when paused on the way.
         */
        private boolean download(File zip) throws IOException {
            zip.getParentFile().mkdirs();
            // The existing file length is the count of bytes already fetched; a missing file gives
            // 0 and a fresh download.
            long done = zip.length();
            HttpURLConnection connection = InternetUtils.open(mUrl);
            if (done > 0) {
                // Asks only for the rest, e.g. bytes=500000- after 500000 bytes.
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // A 200 means the server sent the whole file, so counting restarts at 0 and the
                // file is opened without append and overwritten; a 206 keeps done and appends.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                }
                // The content length covers only the bytes still coming, so the bytes on disk are
                // added back to get the whole size.
                long total = done + connection.getContentLengthLong();
                int reported = -1;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(zip, done > 0)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Checked after each read and before writing, so a pause stops output at a
                        // buffer boundary and reports not complete.
                        if (mCancelled) {
                            return false;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Per mille of the whole file, e.g. 1234567 of 2000000 bytes gives 617;
                        // the max with 1 avoids division by zero.
                        int perMille = (int) (done * 1000 / Math.max(total, 1));
                        // Reports only when the whole percent changes, so 617 then 619 both give
                        // 61 and the second is skipped. Since -1 / 10 is 0 in Java, the first
                        // report comes at 10 per mille.
                        if (perMille / 10 != reported / 10) {
                            reported = perMille;
                            mBookDataControl.updateDownloadQueuePercent(mBookId, perMille);
                            for (OnDownloadLocalListener listener : listeners()) {
                                if (listener != null) {
                                    listener.onProgressChanged(mBookId, perMille);
                                }
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return !mCancelled;
        }

        private void unzip(File zip, File folder) throws IOException {
            folder.mkdirs();
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                byte[] buffer = new byte[16384];
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    // Entry names are taken as paths below the folder; parent folders are created
                    // because a file entry may come before its directory entry.
                    File file = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }
        }
    }
}
