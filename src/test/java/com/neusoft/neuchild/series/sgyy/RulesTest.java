/*
 * Checks rules below the screens through direct calls: how a series refresh merges with stored
 * books and purchases, the fast-tap window, the disk check, screen type from size, and that a
 * missing download leaves no file behind.
 */
package com.neusoft.neuchild.series.sgyy;

import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.neusoft.neuchild.series.sgyy.TestSupport.*;
import static org.junit.Assert.*;

/**
 * The rules under the jobs: what a refresh keeps, taps, disk room, screen shapes and missing files.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aSeriesRefreshKeepsWhatWasStoredLocallyAndRecordsWhatIsBought() {
        // Waits until the first start has stored all 14 books.
        waitFor("the first start", () -> app().getBooks().size() == 14);
        Book stored = books().getBookForId(1005);
        stored.setName("old name");
        stored.setFilePathLocal("/sdcard/book_1005");
        books().addBook(stored);
        UpdateDatabase update = new UpdateDatabase(app());
        // Asking for an unknown series returns null.
        assertNull(update.requestBookPackageById(1, 99));
        assertEquals("successful", update.login("owner", "pw"));
        int owner = new UserDataControl(app()).getLoginUser().getUserId();
        server().setPaymentAnswersPaid(true);
        assertTrue(update.pay(owner, false, 1005));
        List<Book> list = update.requestBookPackageById(owner, 67);
        Book refreshed = books().getBookForId(1005);
        // The refresh keeps the local path stored for book 1005 but takes the server's name, and
        // marks only the paid book as paid.
        assertEquals("/sdcard/book_1005", refreshed.getFilePathLocal());
        assertEquals("第5集 三顾茅庐", refreshed.getName());
        assertEquals(1, list.get(4).getPay_status());
        assertEquals(0, list.get(5).getPay_status());
        assertEquals(67, books().getGoodsByID(1005).getSeriesId());
        assertTrue(new UserDataControl(app()).isBoughtBook(owner, 1005));
        assertFalse(new UserDataControl(app()).isBoughtBook(owner, 1006));
    }

    @Test
    public void tapsDiskRoomScreensAndMissingFilesFollowTheirRules() throws Exception {
        // After a 1000 ms wait a tap is not fast; one 300 ms later is, and one 600 ms after that
        // is not.
        idle(1000);
        assertFalse(Utils.isFastClick());
        idle(300);
        assertTrue(Utils.isFastClick());
        idle(600);
        assertFalse(Utils.isFastClick());
        // Text that is not a number is not full; 2,048,000,000 reports full and 819,200,000 does
        // not.
        assertFalse(Utils.isDiskFull("not a size"));
        assertTrue(Utils.isDiskFull(String.valueOf(4096L * 500000)));
        assertFalse(Utils.isDiskFull(String.valueOf(4096L * 200000)));
        // 1920 by 1080 gives type 0 and 768 by 1024 gives type 1.
        Utils.setDeviceWidth(1920);
        Utils.setDeviceHeight(1080);
        assertEquals(0, Utils.getDeviceType());
        Utils.setDeviceWidth(768);
        Utils.setDeviceHeight(1024);
        assertEquals(1, Utils.getDeviceType());
        String path = Utils.LOCAL_PATH + "cover/none.png";
        try {
            // A file missing on the server throws FileNotFoundException and leaves nothing at the
            // target path.
            InternetUtils.downloadFile(server().getBaseUrl() + "/files/cover/1.png", path);
            fail("a missing file was saved");
        } catch (java.io.FileNotFoundException expected) {
            assertFalse(new java.io.File(path).exists());
        }
    }
}
