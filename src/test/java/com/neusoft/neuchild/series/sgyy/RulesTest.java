package com.neusoft.neuchild.series.sgyy;

import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.DownloadQueue;
import com.neusoft.neuchild.series.sgyy.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.downloadmanager.SoftWareUpdateControler;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import static com.neusoft.neuchild.series.sgyy.TestSupport.*;
import static org.junit.Assert.*;

/**
 * The rules under the jobs: the waiting order, what a refresh keeps, whose bookmarks go, and
 * which version is newer.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aRowStoredAgainWaitsBehindTheOthersAndTheNewestRowIsTheBooks() {
        BookDataControl control = books();
        addQueue(1001, 4);
        addQueue(1002, 4);
        DownloadQueue first = queue(1001);
        control.deleteDownloadQueue(first);
        first.setId(-1);
        control.addDownloadQueue(first);
        List<Integer> waiting = control.getDownloadQueueListByState(4).stream().map(DownloadQueue::getBookid)
                .collect(Collectors.toList());
        assertEquals(List.of(1002, 1001), waiting);
        assertEquals(1002, control.getDownloadQueueByState(4).getBookid());
        addQueue(1001, 5);
        assertEquals(5, queue(1001).getState());
        assertEquals(2, control.getDownloadQueueListByBookid(1001).size());
        assertNull(control.getDownloadQueueByState(1));
    }

    @Test
    public void aSeriesRefreshKeepsWhatWasStoredLocallyAndRecordsWhatIsBought() {
        waitFor("the first start", () -> app().getBooks().size() == 14);
        Book stored = books().getBookForId(1005);
        stored.setName("old name");
        stored.setFilePathLocal("/sdcard/book_1005");
        books().addBook(stored);
        UpdateDatabase update = new UpdateDatabase(app());
        assertNull(update.requestBookPackageById(1, 99));
        assertEquals("successful", update.login("owner", "pw"));
        int owner = new UserDataControl(app()).getLoginUser().getUserId();
        server().setPaymentAnswersPaid(true);
        assertTrue(update.pay(owner, false, 1005));
        List<Book> list = update.requestBookPackageById(owner, 67);
        Book refreshed = books().getBookForId(1005);
        assertEquals("/sdcard/book_1005", refreshed.getFilePathLocal());
        assertEquals("第5集 三顾茅庐", refreshed.getName());
        assertEquals(1, list.get(4).getPay_status());
        assertEquals(0, list.get(5).getPay_status());
        assertEquals(67, books().getGoodsByID(1005).getSeriesId());
        assertTrue(new UserDataControl(app()).isBoughtBook(owner, 1005));
        assertFalse(new UserDataControl(app()).isBoughtBook(owner, 1006));
    }

    @Test
    public void onlyTheGivenUsersBookmarkForTheBookIsDeleted() {
        app().getSharedPreferences(Bookmark.PREFS, 0).edit().putString("7_1001", "2_5").putString("7_1002", "0_3")
                .putString("8_1001", "1_1").commit();
        List<Bookmark> marks = Utils.loadBookMarkData(app(), 7, 1001);
        assertEquals(1, marks.size());
        assertEquals(2, marks.get(0).chapterIndex);
        assertEquals(5, marks.get(0).pageIndex);
        Utils.deleteBookmark(app(), marks.get(0));
        assertEquals(1, Utils.loadBookMarkData(app(), 7).size());
        assertEquals(1, Utils.loadBookMarkData(app(), 8, 1001).size());
    }

    @Test
    public void versionsAreComparedPartByPart() {
        server().setNewestVersion("1.0.0");
        new SoftWareUpdateControler(app()).startSoftWareDownloadService();
        assertFalse(app().isNeedUpdate());
        server().setNewestVersion("1.0.1");
        new SoftWareUpdateControler(app()).startSoftWareDownloadService();
        assertTrue(app().isNeedUpdate());
    }

    @Test
    public void tapsDiskRoomScreensAndMissingFilesFollowTheirRules() throws Exception {
        idle(1000);
        assertFalse(Utils.isFastClick());
        idle(300);
        assertTrue(Utils.isFastClick());
        idle(600);
        assertFalse(Utils.isFastClick());
        assertFalse(Utils.isDiskFull("not a size"));
        assertTrue(Utils.isDiskFull(String.valueOf(4096L * 500000)));
        assertFalse(Utils.isDiskFull(String.valueOf(4096L * 200000)));
        Utils.setDeviceWidth(1920);
        Utils.setDeviceHeight(1080);
        assertEquals(0, Utils.getDeviceType());
        Utils.setDeviceWidth(768);
        Utils.setDeviceHeight(1024);
        assertEquals(1, Utils.getDeviceType());
        String path = Utils.LOCAL_PATH + "cover/none.png";
        try {
            InternetUtils.downloadFile(server().getBaseUrl() + "/files/cover/1.png", path);
            fail("a missing file was saved");
        } catch (java.io.FileNotFoundException expected) {
            assertFalse(new java.io.File(path).exists());
        }
    }
}
