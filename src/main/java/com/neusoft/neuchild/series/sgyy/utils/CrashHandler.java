/*
 * Installs a process-wide uncaught exception handler. It writes the thread name and stack trace to
 * a timestamped text file under the app's files/crash folder, then hands the exception to the
 * handler that was installed before. init must run first, since it sets the report folder.
 */
package com.neusoft.neuchild.series.sgyy.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Keeps a report of an uncaught exception in the app's files, then lets the default handler run.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private File mReportDir;

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mReportDir = new File(context.getFilesDir(), "crash");
        // Without this check a second init would record this instance as its own predecessor, and
        // uncaughtException would then call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        mReportDir.mkdirs();
        // The millisecond timestamp keeps one crash from overwriting the report of an earlier one.
        File report = new File(mReportDir, "crash-" + System.currentTimeMillis() + ".txt");
        try (PrintWriter writer = new PrintWriter(new FileWriter(report))) {
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (Exception e) {
            Log.e("CrashHandler", "report not written", e);
        }
        // Passing on to the earlier handler lets the crash finish as it would have without this
        // one.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
