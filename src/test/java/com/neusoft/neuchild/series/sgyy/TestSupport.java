/*
 * Helpers shared by the Robolectric tests. They reach the application, StoreServer and the book
 * database, and they run the paused main looper while polling for background work. They also tap
 * views, read texts and toasts, and drive MainActivity and BookDetailActivity through their
 * lifecycles. Two static controllers hold the last home and detail screens for later helpers. So
 * startHome must come before resumeHome or back, and openDetail must come before
 * leaveAndReturnToDetail.
 */
package com.neusoft.neuchild.series.sgyy;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.neusoft.neuchild.series.sgyy.activity.BookDetailActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainApplication;
import com.neusoft.neuchild.series.sgyy.data.DownloadQueue;
import com.neusoft.neuchild.series.sgyy.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: the main looper runs while background work is awaited.
 */
final class TestSupport {
    private TestSupport() {
    }

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    static StoreServer server() {
        return TestApplication.server;
    }

    static java.util.List<java.util.Map<String, String>> events(String name) {
        // StoreServer.events() gives a copy, and the "event" key is the name that recordEvent took
        // from the /stat/ path.
        return server().events().stream().filter(e -> name.equals(e.get("event"))).collect(java.util.stream.Collectors.toList());
    }

    static BookDataControl books() {
        return new BookDataControl(app());
    }

    static void idle(long millis) {
        // This advances the paused main looper's clock by the given time and runs every task that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls for up to 20 seconds of wall time. Each round advances the looper by 100 ms, so
     * delayed main-thread tasks and posts from workers run, then sleeps 20 ms to let those threads
     * and the server progress. Failure throws an AssertionError naming what was awaited.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This runs anything posted by the step that made the condition true.
        idle(0);
    }

    /**
     * A tap, a second after the last one so that it is not taken for a double click.
     */
    static void click(View view) {
        idle(1000);
        view.performClick();
        // This runs the work that the click posted to the main thread.
        idle(0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The colour that a placeholder drawable shows in the given state.
     */
    static int colour(android.graphics.drawable.Drawable drawable, int... state) {
        drawable.setState(state);
        // The cast assumes the drawable's current state is a GradientDrawable; any other drawable
        // throws ClassCastException.
        return ((android.graphics.drawable.GradientDrawable) drawable.getCurrent()).getColor().getDefaultColor();
    }

    static String toast() {
        // This reads R.id.tv_toast from the custom view of the latest toast, so it fails if no
        // toast has been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /**
     * Book button n (1-50) of the home screen: the frame that takes its clicks.
     */
    static View bookButton(Activity home, int n) {
        // getIdentifier gives 0 for a name that does not exist. In that case findViewById returns
        // null and the call throws.
        int id = home.getResources().getIdentifier("btn_webisode_" + n, "id", home.getPackageName());
        return home.findViewById(id).findViewById(R.id.fl_content);
    }

    private static ActivityController<MainActivity> sHome;
    private static ActivityController<BookDetailActivity> sDetail;

    static MainActivity startHome() {
        sHome = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = sHome.get();
        // StoreServer has 14 titles, so a full list means the start-up load has finished.
        waitFor("the series list", () -> app().getBooks().size() == 14);
        return home;
    }

    /**
     * Taps book n on the home screen and opens the detail screen it asks for, in the given state.
     */
    static BookDetailActivity openDetail(MainActivity home, int n, int expectedState) {
        click(bookButton(home, n));
        // Robolectric does not launch the started activity, so its intent is taken here and the
        // activity is built from it. A missing book_state extra reads as -1.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(expectedState, intent.getIntExtra("book_state", -1));
        sDetail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup();
        BookDetailActivity detail = sDetail.get();
        // The wait ends on any of three outcomes: gallery views after a successful refresh, an
        // off-sale dialog, or a failure toast.
        waitFor("the book's refresh", () -> ((android.view.ViewGroup) detail.findViewById(R.id.linear_gallery)).getChildCount() > 0
                || ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
        return detail;
    }

    /**
     * Leaves the detail screen; the home screen gets its result and resumes, as on Android.
     */
    static void back(MainActivity home, BookDetailActivity detail) {
        detail.finish();
        // Robolectric does not route the result by itself, so it is handed to home by hand. The
        // home screen then pauses and resumes, so its onResume code runs.
        shadowOf(home).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        resumeHome();
    }

    /**
     * Leaves the last opened detail screen with the home key and comes back to it.
     */
    static void leaveAndReturnToDetail() {
        sDetail.pause().stop().restart().start().resume();
        idle(0);
    }

    static void resumeHome() {
        sHome.pause().resume();
        idle(0);
    }

    static void signIn(String account) {
        // StoreServer accepts any non-empty password and gives the same account the same userId
        // every time.
        new UpdateDatabase(app()).login(account, "secret");
        java.util.List<?> before = app().getBooks();
        app().updateUser();
        // The check compares object identity, so any reload of the list counts, even one with
        // equal content.
        waitFor("the user's books", () -> app().getBooks() != before);
    }

    static DownloadQueue queue(int bookId) {
        return books().getDownloadQueueByBookid(bookId);
    }

    static void addQueue(int bookId, int state) {
        // This writes a queue row straight into the database without going through the download
        // code.
        DownloadQueue queue = new DownloadQueue();
        queue.setBookid(bookId);
        queue.setState(state);
        books().addDownloadQueue(queue);
    }
}
