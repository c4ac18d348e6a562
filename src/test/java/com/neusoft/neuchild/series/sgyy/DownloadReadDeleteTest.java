/*
 * Exercises the book download queue end to end: starting, pausing, continuing, queueing, failing,
 * reading and deleting a book, all driven from the detail screen. Each test opens a detail screen
 * from a home book button, taps its price button and then polls the shared queue row for the book,
 * whose state number changes as the download moves on. The test server's package pause slows each
 * package so a test can act while a download is still running; setting it to zero lets pending
 * downloads finish. Screen state is read from button labels, visible panels and, by reflection,
 * the detail screen's mUiChanged map.
 */
package com.neusoft.neuchild.series.sgyy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.neusoft.bookengine.engine.BookEngine;
import com.neusoft.neuchild.series.sgyy.activity.BookDetailActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainActivity;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import static com.neusoft.neuchild.series.sgyy.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DownloadReadDeleteTest {

    /**
     * Opens the detail screen of book button n and taps the price button once, which starts the
     * download of a book not yet on disk.
     */
    private static BookDetailActivity startDownload(MainActivity home, int n) {
        BookDetailActivity detail = openDetail(home, n, 2);
        click(detail.findViewById(R.id.btn_price));
        return detail;
    }

    /**
     * Polls until the queue holds a row for the book in the given state; a missing row counts as
     * not there yet rather than as a failure.
     */
    private static void waitForState(int bookId, int state) {
        waitFor("book " + bookId + " in state " + state, () -> queue(bookId) != null && queue(bookId).getState() == state);
    }

    /**
     * Stores a copy of the book under a next_ path of its own and gives it a queue row in state 4,
     * so it waits behind the running download; the delete test later looks for its files under
     * that path.
     */
    private static void addWaitingBook(int bookId) {
        Book book = books().getBookForId(bookId);
        book.setFilePathLocal(Utils.LOCAL_PATH + "next_" + bookId);
        books().addBook(book);
        addQueue(bookId, 4);
    }

    /**
     * Reads the detail screen's private per-book state map by reflection; in these tests button n
     * is read at index n - 1, so button 1 is index 0.
     */
    private static int pageState(BookDetailActivity detail, int index) {
        return ((Map<Integer, Integer>) ReflectionHelpers.getField(detail, "mUiChanged")).get(index);
    }

    /**
     * Downloads a free book with a short package pause and checks both screens once it is
     * unpacked.
     */
    @Test
    public void aFreeBookIsDownloadedUnpackedAndShownFinishedOnBothScreens() {
        server().setPackagePauseMillis(50);
        MainActivity home = startHome();
        BookDetailActivity detail = openDetail(home, 1, 2);
        android.graphics.drawable.Drawable price = detail.findViewById(R.id.btn_price).getBackground();
        int enabled = android.R.attr.state_enabled;
        // The price button background is a state list: its enabled colour differs from its pressed
        // colour and from the colour with no state at all.
        assertNotEquals(colour(price, enabled), colour(price, enabled, android.R.attr.state_pressed));
        assertNotEquals(colour(price, enabled), colour(price));
        click(detail.findViewById(R.id.btn_price));
        assertEquals(3, pageState(detail, 0));
        waitFor("the open button", () -> detail.getString(R.string.str_btn_open).equals(text(detail, R.id.btn_price)));
        // State 5 goes with the open label, and the progress text reads 1M of 1M.
        assertEquals(5, queue(1001).getState());
        assertEquals("1M/1M", text(detail, R.id.tv_progress_persent));
        leaveAndReturnToDetail();
        assertNotNull(detail.findViewById(R.id.zazhi_cover).getBackground());
        assertNotNull(detail.findViewById(R.id.relative_title).getBackground());
        assertEquals(100, (int) ReflectionHelpers.getField(detail.findViewById(R.id.progress), "mProgress"));
        File folder = new File(books().getBookForId(1001).getFilePathLocal());
        // The unpacked folder is named from the book id, here sgyybook00001001_1001 under the
        // local path, and holds the 1,200,000-byte page file.
        assertEquals(Utils.LOCAL_PATH + "sgyybook00001001_1001", folder.getPath());
        assertEquals(1_200_000, new File(folder, "page1.dat").length());
        // Exactly one package download reached the server, and the downloaded report carries the
        // id download-1.
        assertEquals(1, server().downloadCount(1001));
        waitFor("the downloaded report", () -> events("downloaded").size() == 1);
        assertEquals("1001", events("download").get(0).get("bookId"));
        assertEquals("download-1", events("downloaded").get(0).get("downloadId"));
        back(home, detail);
        openDetail(home, 1, 5);
    }

    /**
     * Pauses and continues one download, then shows that continuing while other books run puts it
     * in the waiting state.
     */
    @Test
    public void pauseKeepsTheRowAndContinueResumesOrQueues() {
        // A 500 ms package pause keeps book 1001 downloading long enough to see progress and pause
        // it.
        server().setPackagePauseMillis(500);
        MainActivity home = startHome();
        BookDetailActivity first = startDownload(home, 1);
        waitFor("some progress", () -> queue(1001).getCompletePercent() > 0);
        click(first.findViewById(R.id.btn_price));
        // Pausing gives state 2 with the continue label and the start panel; the next tap gives
        // state 1.
        assertEquals(2, queue(1001).getState());
        assertEquals(first.getString(R.string.str_btn_continue_download), text(first, R.id.btn_price));
        assertEquals(View.VISIBLE, first.findViewById(R.id.parent_btn_start).getVisibility());
        click(first.findViewById(R.id.btn_price));
        assertEquals(1, queue(1001).getState());
        // A third tap pauses the book again before the screen is left.
        click(first.findViewById(R.id.btn_price));
        back(home, first);

        back(home, startDownload(home, 2));
        back(home, startDownload(home, 3));
        // With books 1002 and 1003 started meanwhile, continuing 1001 puts it in state 4 with the
        // wait panel rather than downloading at once.
        BookDetailActivity again = openDetail(home, 1, 4);
        click(again.findViewById(R.id.btn_price));
        assertEquals(4, queue(1001).getState());
        assertEquals(6, pageState(again, 0));
        assertEquals(View.VISIBLE, again.findViewById(R.id.parent_btn_wait).getVisibility());
        // Clearing the pause lets the queue drain; 1003 must finish before 1001.
        server().setPackagePauseMillis(0);
        waitForState(1003, 5);
        waitForState(1001, 5);
        File continued = new File(books().getBookForId(1001).getFilePathLocal(), "page1.dat");
        assertEquals(1_200_000, continued.length());
        // The resumed page file is full size and was written after book 1003's, so 1001 ran behind
        // the book queued ahead of it.
        assertTrue(new File(books().getBookForId(1003).getFilePathLocal(), "page1.dat").lastModified() < continued.lastModified());
    }

    /**
     * Pauses a download while its package is being unpacked, continues it at once, and expects the
     * new run to finish even though the old task is still held.
     */
    @Test
    public void aBookContinuedWhileItsPausedTaskUnpacksStillFinishes() throws Exception {
        server().setPackagePauseMillis(100);
        MainActivity home = startHome();
        BookDetailActivity detail = startDownload(home, 1);
        waitFor("some progress", () -> queue(1001).getCompletePercent() > 0);
        // A named pipe holds the paused task in its unpacking until this test reads it.
        File pipe = new File(books().getBookForId(1001).getFilePathLocal(), "book.json");
        pipe.getParentFile().mkdirs();
        // mkfifo creates the pipe through the system tool; a non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Waits for the whole package, 1000 of 1000, and gives the unpacking 300 ms more before
        // the taps.
        waitFor("the whole package", () -> queue(1001).getCompletePercent() == 1000);
        Thread.sleep(300);
        server().setPackagePauseMillis(0);
        // The first tap pauses the download and the second continues it, so a new task starts
        // while the old one is still held.
        click(detail.findViewById(R.id.btn_price));
        click(detail.findViewById(R.id.btn_price));
        // Opening a pipe for reading blocks until a writer opens it; reading to the end drains
        // what the held task writes and lets it go on.
        try (java.io.InputStream in = new java.io.FileInputStream(pipe)) {
            while (in.read() >= 0) {
            }
        }
        // Removing the pipe lets the continued run write book.json as an ordinary file, which the
        // last assertion checks.
        pipe.delete();
        waitForState(1001, 5);
        assertTrue(pipe.isFile());
    }

    /**
     * Starts a second book while the first downloads and checks that it begins by itself once the
     * first finishes.
     */
    @Test
    public void aQueuedBookStartsByItselfWhenTheFirstFinishes() {
        server().setPackagePauseMillis(200);
        MainActivity home = startHome();
        back(home, startDownload(home, 1));
        BookDetailActivity second = startDownload(home, 2);
        // The second book waits in queue state 4, and its entry in the page map shows 6.
        assertEquals(4, queue(1002).getState());
        assertEquals(6, pageState(second, 1));
        // Holding the second package's file keeps that book downloading while the screens are seen.
        synchronized (new File(books().getBookForId(1002).getFilePathLocal() + ".zip").getPath().intern()) {
            // Inside the lock, book 1002 reaches state 1 and by then 1001 is in state 5, while the
            // button offers pause.
            waitForState(1002, 1);
            assertEquals(5, queue(1001).getState());
            assertEquals(second.getString(R.string.str_btn_pause), text(second, R.id.btn_price));
            back(home, second);
            back(home, openDetail(home, 2, 3));
            // The pause is cleared before the lock is released so the held download can then
            // finish quickly.
            server().setPackagePauseMillis(0);
        }
        waitForState(1002, 5);
    }

    /**
     * Makes package downloads fail, then fakes a nearly full disk.
     */
    @Test
    public void aFailedDownloadEndsInErrorStartsTheNextAndAFullDiskPausesANewOne() {
        MainActivity home = startHome();
        server().setFailingPackages(true);
        // Book 1002 waits behind 1003; when 1003 ends in state 6 the queue starts 1002, which
        // fails the same way.
        addWaitingBook(1002);
        BookDetailActivity failing = startDownload(home, 3);
        waitForState(1003, 6);
        waitForState(1002, 6);
        assertEquals(failing.getString(R.string.str_btn_continue_download), text(failing, R.id.btn_price));
        back(home, failing);

        // The shadow file system reports 10 free blocks out of 100 on external storage, so the
        // next download cannot start.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        BookDetailActivity full = startDownload(home, 4);
        // A new download on the full disk is held in state 2, the paused state, and its page map
        // entry shows 4.
        assertEquals(2, queue(1004).getState());
        assertEquals(4, pageState(full, 3));
        back(home, full);
        BookDetailActivity resumed = openDetail(home, 4, 4);
        click(resumed.findViewById(R.id.btn_price));
        // Continuing it only shows the disk-full toast and leaves it paused.
        assertEquals(resumed.getString(R.string.str_disk_full), toast());
        assertEquals(2, queue(1004).getState());
    }

    /**
     * Reads a downloaded book in the engine, checks the reading reports, and checks the saved page
     * offered when the book is opened again.
     */
    @Test
    public void openingReadsInTheEngineAndOffersTheBookmark() {
        MainActivity home = startHome();
        signIn("reader");
        int userId = new UserDataControl(app()).getLoginUser().getUserId();
        BookDetailActivity detail = startDownload(home, 1);
        waitForState(1001, 5);
        click(detail.findViewById(R.id.btn_price));
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookEngine.class.getName(), read.getComponent().getClassName());
        // The engine receives the book folder with a trailing slash, the book and series ids,
        // vertical orientation and the signed-in user.
        assertEquals(books().getBookForId(1001).getFilePathLocal() + "/", read.getStringExtra("bookRootPath"));
        assertEquals(1001, read.getIntExtra("bookId", 0));
        assertEquals(67, read.getIntExtra("seriesId", 0));
        assertEquals("vertical", read.getStringExtra("orientation"));
        assertEquals(userId, read.getIntExtra("userId", 0));
        BookEngine engine = Robolectric.buildActivity(BookEngine.class, read).setup().get();
        // The page buttons are pressed only after the application holds a read id, so the page
        // reports belong to this reading.
        waitFor("the read id", () -> ReflectionHelpers.getField(app(), "mReadId") != null);
        click(findButton(engine, "下一页"));
        click(findButton(engine, "下一页"));
        click(findButton(engine, "关闭"));
        // Passes the engine's OK result back to the detail screen, which reports quitting the
        // reading and closes.
        shadowOf(detail).receiveResult(read, Activity.RESULT_OK, null);
        waitFor("the quit reading report", () -> !events("quitread").isEmpty());
        assertEquals("1001", events("page").get(0).get("bookId"));
        assertEquals("page-1", events("quitread").get(0).get("readId"));
        assertTrue(detail.isFinishing());

        BookDetailActivity again = openDetail(home, 1, 5);
        click(again.findViewById(R.id.btn_price));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the bookmark dialog reopens the engine at page index 3; cancelling it starts
        // the engine with no page index.
        click(dialog.findViewById(R.id.btn_sure));
        Intent resume = shadowOf(again).getNextStartedActivity();
        assertEquals(3, resume.getIntExtra("pageIndex", 0));
        click(again.findViewById(R.id.btn_price));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        assertFalse(shadowOf(again).getNextStartedActivity().hasExtra("pageIndex"));

        // With the folder removed, opening shows the file-not-found toast instead of starting the
        // engine.
        Utils.deleteDirectory(books().getBookForId(1001).getFilePathLocal());
        click(again.findViewById(R.id.btn_price));
        assertEquals(again.getString(R.string.str_file_not_found), toast());
    }

    /**
     * Finds the first view in the window whose text matches the label; with no match, get(0)
     * throws and the test fails.
     */
    private static View findButton(Activity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Deletes a finished book after one cancelled and one confirmed prompt, and checks that its
     * bookmark goes and the waiting book starts.
     */
    @Test
    public void deleteRemovesTheBookAfterAskingAndStartsTheNextWaitingOne() {
        MainActivity home = startHome();
        BookDetailActivity detail = startDownload(home, 1);
        waitForState(1001, 5);
        int userId = new UserDataControl(app()).getLoginUser().getUserId();
        // Bookmarks are stored under keys of user id and book id; only the entry for 1001 should
        // be removed.
        app().getSharedPreferences("bookmarks", 0).edit().putString(userId + "_1001", "1_4")
                .putString(userId + "_1003", "0_2").commit();
        addWaitingBook(1002);
        File folder = new File(books().getBookForId(1001).getFilePathLocal());

        click(detail.findViewById(R.id.btn_delete));
        // Cancelling the prompt leaves both the folder and the finished queue row.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        assertTrue(folder.isDirectory());
        assertEquals(5, queue(1001).getState());

        click(detail.findViewById(R.id.btn_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure));
        assertFalse(folder.exists());
        assertNull(queue(1001));
        // After the delete, the only bookmark left is the one for 1003.
        assertEquals(1003, Utils.loadBookMarkData(app(), userId).get(0).bookId);
        assertEquals(1, Utils.loadBookMarkData(app(), userId).size());
        assertEquals(detail.getString(R.string.str_btn_prepare_load), text(detail, R.id.btn_price));
        waitForState(1002, 5);
        // Book 1002 was queued with its own path, so once it finishes its book.json lies under
        // next_1002.
        assertTrue(new File(Utils.LOCAL_PATH + "next_1002", "book.json").isFile());
    }
}
