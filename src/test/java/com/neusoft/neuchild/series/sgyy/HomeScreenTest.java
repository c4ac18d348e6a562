/*
 * Checks the home screen: where the book buttons sit on the map, which image each shows, paging,
 * the exit prompt, the more-apps screen and the missing SD card case. Button positions are
 * compared with coordinates on a design map scaled to the screen, and the Robolectric qualifiers
 * choose a 16:10 or a 4:3 screen. Images are identified by the resource id each drawable was
 * created from, and pressed looks by comparing state colours through the shared colour helper.
 */
package com.neusoft.neuchild.series.sgyy;

import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.neusoft.neuchild.series.sgyy.activity.HomeInfoActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainActivity;
import com.neusoft.neuchild.series.sgyy.utils.CrashHandler;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.neusoft.neuchild.series.sgyy.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HomeScreenTest {

    /**
     * Returns the resource id the view's background drawable was inflated from.
     */
    private static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Seeds queue rows before the home screen starts, then checks start-up set-up, layout, images
     * and the detail screen each book opens.
     */
    @Test
    public void startShowsEveryBookInItsStateWhereTheMapPutsIt() {
        addQueue(1002, 5);
        addQueue(1003, 1);
        addQueue(1004, 4);
        MainActivity home = startHome();
        // Start-up installs the crash handler, reads the channel and version, and starts the
        // music.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals("sgyy_official", app().getChannel());
        assertEquals("1.0", app().getCurrentVersion());
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(app(), "mediaPlayer")).isPlaying());
        assertEquals(0, Utils.getDeviceType());
        assertNotNull(home.findViewById(R.id.page_1).getBackground());
        View first = home.findViewById(R.id.btn_webisode_1);
        // On the 1280 by 800 screen the map is 2048 wide: button 1 at map x 170 lands at 170 /
        // 2048 * 1280, about 106; button 6 at map y 720 of 1280 lands at 450.
        assertEquals(170f / 2048 * 1280, first.getX(), 0.5);
        assertEquals(720f / 1280 * 800, home.findViewById(R.id.btn_webisode_6).getY(), 0.5);
        // A button 260 wide on the map becomes 1280 * 260 / 2048 = 162.5, cut to 162 pixels.
        assertEquals((int) (1280 * 260f / 2048), bookButton(home, 1).getLayoutParams().width);
        assertEquals(R.drawable.img_unlock_selector, drawableOf(bookButton(home, 1)));
        assertEquals(R.drawable.img_lock_selector, drawableOf(bookButton(home, 5)));
        assertEquals(R.drawable.img_unpublished, drawableOf(bookButton(home, 15)));
        View unpublished = bookButton(home, 15);
        // The unpublished image still shows a different colour when pressed.
        assertNotEquals(colour(unpublished.getBackground()), colour(unpublished.getBackground(), android.R.attr.state_pressed));
        assertEquals(33, app().getApplicationInfo().minSdkVersion);
        // Each pair is a book button and the value openDetail expects for its detail screen;
        // buttons 2 to 4 carry the seeded queue rows.
        int[][] buttonAndState = {{1, 2}, {2, 5}, {3, 3}, {4, 6}, {5, 1}};
        for (int[] pair : buttonAndState) {
            back(home, openDetail(home, pair[0], pair[1]));
        }
    }

    /**
     * A 1024 by 768 screen gives device type 1 and a map 1536 high, so map y 870 lands at 870 /
     * 1536 * 768 = 435.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void aFourToThreeScreenTakesItsOwnMap() {
        MainActivity home = startHome();
        assertEquals(1, Utils.getDeviceType());
        assertEquals(870f / 1536 * 768, home.findViewById(R.id.btn_webisode_6).getY(), 0.5);
    }

    /**
     * Moves through the six map pages with the buttons and with flings.
     */
    @Test
    public void pagingByButtonsAndFlings() {
        MainActivity home = startHome();
        ViewFlipper flipper = home.findViewById(R.id.page_parent);
        ImageButton previous = home.findViewById(R.id.btn_previous_page);
        ImageButton next = home.findViewById(R.id.btn_next_page);
        // On the first page there is no previous button.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        click(next);
        assertEquals(1, flipper.getDisplayedChild());
        assertNotEquals(colour(next.getDrawable()), colour(previous.getDrawable()));
        assertEquals(View.VISIBLE, previous.getVisibility());
        MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 300, 0);
        // A drag of 100 pixels to the left is not taken as a fling, while one of 150 pixels turns
        // the page.
        assertFalse(home.onFling(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 300, 0), 0, 0));
        for (int page = 2; page <= 4; page++) {
            assertTrue(home.onFling(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 300, 0), 0, 0));
            assertEquals(page, flipper.getDisplayedChild());
        }
        // By page 4 the next button shows its second image, which still has a pressed colour.
        assertEquals(R.drawable.btn_next_page2, shadowOf(next.getDrawable()).getCreatedFromResId());
        assertNotEquals(colour(next.getDrawable()), colour(next.getDrawable(), android.R.attr.state_pressed));
        click(next);
        // On the last page, index 5, the next, home, login and buy buttons are all hidden.
        assertEquals(5, flipper.getDisplayedChild());
        for (int id : new int[]{R.id.btn_next_page, R.id.btn_home, R.id.btn_login, R.id.btn_buy_package}) {
            assertEquals(View.INVISIBLE, home.findViewById(id).getVisibility());
        }
        // A drag of 150 pixels to the right goes back one page.
        home.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0),
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 300, 0), 0, 0);
        assertEquals(4, flipper.getDisplayedChild());
        click(previous);
        assertEquals(3, flipper.getDisplayedChild());
    }

    /**
     * The back key opens an exit prompt; cancel keeps the screen, and confirm closes it and
     * releases the player, leaving the field null.
     */
    @Test
    public void backAsksBeforeExiting() {
        MainActivity home = startHome();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.btn_cancel));
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure_1));
        assertTrue(home.isFinishing());
        assertNull(ReflectionHelpers.getField(app(), "mediaPlayer"));
    }

    @Test
    public void moreAppsOpenTheInstalledAppOrItsDownloadLink() {
        // Registers a launcher activity for one companion app so it counts as installed while the
        // other does not.
        ComponentName launcher = new ComponentName("com.neusoft.neuchild", "com.neusoft.neuchild.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        MainActivity home = startHome();
        // An installed app gets the open label and a missing one the download label.
        assertEquals(home.getString(R.string.str_dw1_open), text(home, R.id.nzks));
        assertEquals(home.getString(R.string.str_dw2), text(home, R.id.xyj));
        // Book button 30 opens the same more-apps screen as the home button.
        click(bookButton(home, 30));
        assertEquals(HomeInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home.findViewById(R.id.btn_home));
        Intent intent = shadowOf(home).getNextStartedActivity();
        HomeInfoActivity info = Robolectric.buildActivity(HomeInfoActivity.class, intent).setup().get();
        Button xyj = info.findViewById(R.id.xyj);
        assertEquals(info.getString(R.string.str_dw1_open), text(info, R.id.nzks));
        assertEquals(info.getString(R.string.str_dw2), xyj.getText().toString());
        // A missing app opens an https link naming its package; an installed one is launched
        // through its registered activity.
        click(xyj);
        Intent link = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https", link.getScheme());
        assertTrue(link.getDataString().contains("com.neusoft.neuchild.series.swk"));
        click(info.findViewById(R.id.nzks));
        assertEquals(launcher, shadowOf(info).getNextStartedActivity().getComponent());
        // Cancel closes the more-apps screen.
        click(info.findViewById(R.id.btn_cancel));
        assertTrue(info.isFinishing());
    }

    /**
     * With external storage removed, the home screen shows the no-SD-card toast and finishes at
     * once.
     */
    @Test
    public void withoutAnSdCardTheHomeScreenSaysSoAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(home.getString(R.string.no_sdcard), toast());
        assertTrue(home.isFinishing());
    }
}
