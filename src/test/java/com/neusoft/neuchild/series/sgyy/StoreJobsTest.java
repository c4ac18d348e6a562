/*
 * Runs the app under Robolectric against the local StoreServer and checks its store jobs. These
 * are the temporary first-start account, the cached list read on a later start, and detail refresh
 * with one-time image download. They also cover off-sale and failed-refresh handling, start-up and
 * quit reports, push token registration, update download and the once-a-day series price.
 * TestApplication starts a fresh StoreServer and points the app at it each time the application is
 * created. The TestSupport helpers advance the paused main looper while background threads and the
 * server finish their work.
 */
package com.neusoft.neuchild.series.sgyy;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.neusoft.neuchild.series.sgyy.activity.BookDetailActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainApplication;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.BookGallery;
import com.neusoft.neuchild.series.sgyy.data.User;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.downloadmanager.SoftWareUpdateControler;
import com.neusoft.neuchild.series.sgyy.utils.NotifyDataChangedUtils.DateType;
import com.neusoft.neuchild.series.sgyy.utils.Utils;
import com.umeng.message.UmengRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.neusoft.neuchild.series.sgyy.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a 1280 by 800 dp landscape mdpi screen, so layouts resolve against that
 * configuration's resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StoreJobsTest {

    /**
     * StoreServer numbers users from 100, so an id of 100 or more can only come from
     * /user/signupTemp, and a temporary account must not count as logged in. The list has 14 books
     * because StoreServer builds one per title. Book.free covers ids below 1005, so the fifth book
     * is the first priced at 3.00 and its button is expected to show the lock.
     */
    @Test
    public void firstStartMakesATemporaryAccountAndKeepsTheListForTheNextStart() {
        MainActivity home = startHome();
        User user = new UserDataControl(app()).getLoginUser();
        assertTrue(user.getUserId() >= 100);
        assertFalse(Utils.isLogin(app()));
        waitFor("the signup report", () -> !events("signup").isEmpty());
        assertEquals(String.valueOf(user.getUserId()), events("signup").get(0).get("userId"));
        assertEquals(14, books().getBookMsg().size());
        assertEquals(R.drawable.img_lock_selector, shadowOf(bookButton(home, 5).getBackground()).getCreatedFromResId());

        // With the server stopped, a second MainApplication on the same base context can only get
        // its list from what the first start stored. attachBaseContext is protected on
        // ContextWrapper, so it is reached through reflection and must come before onCreate.
        server().stop();
        MainApplication nextStart = new MainApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, nextStart, "attachBaseContext",
                ClassParameter.from(Context.class, app().getBaseContext()));
        // The list is synchronized because the notification may arrive on a thread other than the
        // polling one. The observer is added before onCreate so that the TYPE_LOCAL_INIT notice is
        // not missed.
        List<Object> changes = Collections.synchronizedList(new ArrayList<>());
        nextStart.getNotifyObserver().addObserver((o, type) -> changes.add(type));
        nextStart.onCreate();
        waitFor("the local list", () -> changes.contains(DateType.TYPE_LOCAL_INIT));
        assertEquals("第1集 桃园结义", nextStart.getBooks().get(0).getName());
        assertEquals(14, nextStart.getBooks().size());
    }

    /**
     * Book 1001 is free, so its detail opens in state 2 and shows the prepare-load text instead of
     * a price.
     */
    @Test
    public void detailShowsTheRefreshedRecordAndFetchesItsImagesOnce() {
        MainActivity home = startHome();
        BookDetailActivity detail = openDetail(home, 1, 2);
        assertEquals("第1集 桃园结义", text(detail, R.id.tv_title));
        assertEquals("东软出版社", text(detail, R.id.tv_publishername));
        assertEquals("2015-06-01", text(detail, R.id.tv_issuedate));
        // The package is a zip of 1,200,000 random bytes plus a small JSON entry, so totalSize is
        // a little over 1,200,000 bytes. That is about 1.14 MiB, which the screen shows as "1 MB".
        assertEquals("1 MB", text(detail, R.id.tv_booksize));
        // The server sends ages "3~6" with ages_from 3 and ages_to 6, and the screen shows "3-6".
        assertEquals("3-6", text(detail, R.id.tv_age));
        assertTrue(text(detail, R.id.tv_content).contains("桃园结义"));
        assertEquals(detail.getString(R.string.str_btn_prepare_load), text(detail, R.id.btn_price));
        LinearLayout gallery = detail.findViewById(R.id.linear_gallery);
        // StoreServer sends four gallery entries, of which entry 0 is the cover (defaultImg 1).
        // Only the other three become gallery views.
        assertEquals(3, gallery.getChildCount());
        waitFor("the cover and gallery files", () -> books().getBookForId(1001).getImagePathLocal() != null
                && books().getBookGallerysWithoutBookCover(1001).stream().allMatch(g -> g.getUrlLocalPath() != null));
        waitFor("the gallery shown", () -> ((ImageView) gallery.getChildAt(2).findViewById(R.id.iv_book_photo)).getDrawable() != null);
        File cover = new File(books().getBookForId(1001).getImagePathLocal());
        BookGallery page = books().getBookGallerysWithoutBookCover(1001).get(0);
        File pageFile = new File(page.getUrlLocalPath());
        assertTrue(cover.isFile() && pageFile.isFile());
        // Both files are marked with a modification time of 1000 ms. If reopening the detail
        // leaves that time, the images were not fetched and written again.
        cover.setLastModified(1000);
        pageFile.setLastModified(1000);
        back(home, detail);

        BookDetailActivity again = openDetail(home, 1, 2);
        // This gives the second detail screen three seconds of main-looper time in which any
        // repeated download would have to happen.
        idle(3000);
        assertEquals(page.getUrlLocalPath(), books().getGallerys(page.getId()).getUrlLocalPath());
        assertEquals(1000, cover.lastModified());
        assertEquals(1000, pageFile.lastModified());
        back(home, again);

        // Book 1005 is not free and the temporary user owns nothing, so it opens in state 1 with
        // the 3.00 price on the button.
        BookDetailActivity locked = openDetail(home, 5, 1);
        assertEquals("3.00" + locked.getString(R.string.str_yuan), text(locked, R.id.btn_price));
    }

    /**
     * Book 1014 is the off-sale book. /book/detail answers it with status 3, and the app must show
     * the put-off dialog. Confirming the dialog closes the screen with RESULT_CANCELED.
     */
    @Test
    public void aBookTakenOffSaleClosesAndAFailedRefreshKeepsTheStoredRecord() {
        MainActivity home = startHome();
        BookDetailActivity offSale = openDetail(home, 14, 1);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offSale.getString(R.string.magazine_put_off), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(offSale.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(offSale).getResultCode());

        // The stored record gets a marked description and the server is then stopped. The refresh
        // must fail with a toast, the screen must still show the book's own text, and the database
        // record must keep its edit.
        Book stored = books().getBookForId(1002);
        stored.setDesc("stored description");
        books().addBook(stored);
        server().stop();
        BookDetailActivity detail = openDetail(home, 2, 2);
        assertEquals(detail.getString(R.string.update_failed), toast());
        assertTrue(text(detail, R.id.tv_content).contains("三英战吕布"));
        assertEquals("stored description", books().getBookForId(1002).getDesc());
    }

    /**
     * /stat/ answers each report with an id made of the event name and a per-server counter, so
     * the first start-up report gets "startup-1". The quit report is expected to carry that id
     * back as startId.
     */
    @Test
    public void startUpAndQuitReachTheServerWithTheirIds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the start-up report", () -> events("startup").size() == 1);
        Map<String, String> startUp = events("startup").get(0);
        assertEquals("1.0", startUp.get("version"));
        assertEquals("sgyy_official", startUp.get("channel"));
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // The process list that ActivityManager reports is emptied before the activity stops, and
        // the quit report is then expected to follow.
        shadowOf(manager).setProcesses(Collections.emptyList());
        controller.pause().stop();
        waitFor("the quit report", () -> events("quit").size() == 1);
        assertEquals(startUp.get("event") + "-1", events("quit").get(0).get("startId"));
    }

    @Test
    public void theDeviceTokenIsRegistered() {
        startHome();
        waitFor("the token", () -> server().tokens().contains(UmengRegistrar.getRegistrationId(app())));
    }

    @Test
    public void aNewerVersionIsDownloadedAndTheSameIsLeft() {
        ReflectionHelpers.setField(app(), "mCurrentVersion", "1.9");
        server().setNewestVersion("1.9");
        new SoftWareUpdateControler(app()).startSoftWareDownloadService();
        assertFalse(app().isNeedUpdate());
        assertFalse(new File(Utils.LOCAL_PATH + "update/sgyy_1.9.apk").exists());
        server().setNewestVersion("1.10");
        startHome();
        waitFor("the update package", () -> new File(Utils.LOCAL_PATH + "update/sgyy_1.10.apk").isFile());
        assertTrue(app().isNeedUpdate());
    }

    /**
     * The price date is set to one day before Utils.getDayTimestamp(). While the server is down, a
     * start must leave that date as it is.
     */
    @Test
    public void theSeriesPriceIsFetchedOnceADayAndAFailureKeepsTheOldDate() throws Exception {
        SharedPreferences settings = app().getSharedPreferences("sgyy_settings", Context.MODE_PRIVATE);
        long yesterday = Utils.getDayTimestamp() - 24 * 3600 * 1000L;
        settings.edit().putLong("series_price_timestamp", yesterday).commit();
        server().stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(500);
        assertEquals(yesterday, settings.getLong("series_price_timestamp", 0));

        // TestApplication sets the server only when the application is created, so a replacement
        // server must be started and its URL set here by hand.
        TestApplication.server = stub.store.StoreServer.start(0);
        com.neusoft.neuchild.series.sgyy.utils.InternetUtils.sServerUrl = server().getBaseUrl();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The bundle answers price "30.00", which the app is expected to store as "30", together
        // with the current day stamp.
        waitFor("the series price", () -> "30".equals(settings.getString("series_price", null)));
        assertEquals(Utils.getDayTimestamp(), settings.getLong("series_price_timestamp", 0));
        // The stored price is changed to "29". A second start on the same day must not fetch
        // again, so "29" has to survive.
        settings.edit().putString("series_price", "29").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(500);
        assertEquals("29", settings.getString("series_price", null));
    }
}
