/*
 * Drives the sign-in, purchase and settings screens under Robolectric on a 1280 by 800 landscape
 * screen, and checks what each screen shows and what the app stores or sends. Every test starts
 * the home screen through the shared TestSupport helpers and talks to the same test server, whose
 * payment switch decides whether a purchase is answered as paid. Purchase dialogs are answered
 * through answerPurchase, which also clears the shadow dialog record so that a later wait only
 * sees a newly shown dialog. The sound test reaches the application's media player by reflection
 * and follows it through the settings check box.
 */
package com.neusoft.neuchild.series.sgyy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.neusoft.neuchild.series.sgyy.activity.BookDetailActivity;
import com.neusoft.neuchild.series.sgyy.activity.LoginActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainActivity;
import com.neusoft.neuchild.series.sgyy.activity.SettingActivity;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static com.neusoft.neuchild.series.sgyy.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BuyLoginSettingsTest {

    /**
     * Returns the drawable resource the book button's background was inflated from, so a test can
     * tell the lock and unlock images apart without drawing anything.
     */
    private static int drawableOf(MainActivity home, int n) {
        return shadowOf(bookButton(home, n).getBackground()).getCreatedFromResId();
    }

    /**
     * Answers the purchase dialog that BuyHelper shows, and returns its message.
     */
    private static String answerPurchase(int button) {
        // Waits until a dialog is both recorded and showing, because the purchase dialog can
        // appear after a network step rather than at once.
        waitFor("the purchase dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        click(dialog.getButton(button));
        // Forgetting the answered dialog keeps the next call from finding and clicking it again.
        ShadowAlertDialog.reset();
        return message;
    }

    /**
     * Signs in a user who already owns one book on the server, after checking that empty fields
     * are refused, and expects the home screen to unlock only that book.
     */
    @Test
    public void signingInStoresTheUserAndShowsTheirBooks() {
        server().setPaymentAnswersPaid(true);
        // The account and its purchase of book 1005 are made straight through the server API
        // before the app signs in, so any unlock on the home screen can only come from the
        // sign-in.
        int userId = InternetUtils.requestJson("/user/login", "account", "xiaoming", "password", "pw")
                .getAsJsonObject("user").get("userId").getAsInt();
        InternetUtils.requestJson("/pay", "userId", userId, "type", "book", "id", 1005);
        MainActivity home = startHome();
        click(home.findViewById(R.id.btn_login));
        Intent intent = shadowOf(home).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        click(login.findViewById(R.id.btn_sign_in));
        // With both fields empty the sign-in is refused with a toast and the screen stays open.
        assertEquals(login.getString(R.string.login_empty), toast());
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.et_account)).setText("xiaoming");
        ((EditText) login.findViewById(R.id.et_password)).setText("pw");
        click(login.findViewById(R.id.btn_sign_in));
        waitFor("the sign-in", login::isFinishing);
        assertEquals(userId, new UserDataControl(app()).getLoginUser().getUserId());
        assertTrue(Utils.isLogin(app()));
        // Button 5 turns to the unlock image once the user's purchases are loaded, while button 6,
        // not bought, keeps the lock image.
        waitFor("the user's book unlocked", () -> drawableOf(home, 5) == R.drawable.img_unlock_selector);
        assertEquals(R.drawable.img_lock_selector, drawableOf(home, 6));
    }

    /**
     * Walks the book purchase path: refused while signed out, then cancelled, then answered
     * unpaid, then paid.
     */
    @Test
    public void buyingABookAsksPaysAndStartsItsDownload() {
        MainActivity home = startHome();
        BookDetailActivity detail = openDetail(home, 5, 1);
        click(detail.findViewById(R.id.btn_price));
        click(detail.findViewById(R.id.btn_load));
        // Signed out, the load button only shows the log-on toast and no dialog.
        assertEquals(detail.getString(R.string.please_logon_buy_book), toast());
        back(home, detail);

        signIn("buyer");
        int userId = new UserDataControl(app()).getLoginUser().getUserId();
        detail = openDetail(home, 5, 1);
        click(detail.findViewById(R.id.btn_price));
        click(detail.findViewById(R.id.btn_load));
        // The negative button cancels; the dialog text carries the price 3.00.
        assertTrue(answerPurchase(DialogInterface.BUTTON_NEGATIVE).contains("3.00"));
        click(detail.findViewById(R.id.btn_load));
        answerPurchase(DialogInterface.BUTTON_POSITIVE);
        // With the server still answering unpaid, the app reports the payment as unfinished,
        // records no purchase and queues nothing.
        waitFor("the unpaid answer", () -> toast().contains("支付未完成"));
        assertFalse(new UserDataControl(app()).isBoughtBook(userId, 1005));
        assertNull(queue(1005));

        server().setPaymentAnswersPaid(true);
        click(detail.findViewById(R.id.btn_load));
        answerPurchase(DialogInterface.BUTTON_POSITIVE);
        // Once the server answers paid, the book is queued and waited on until its queue state
        // reaches 5, the state the download tests see at the end of a download.
        waitFor("the download after buying", () -> queue(1005) != null && queue(1005).getState() == 5);
        assertTrue(new UserDataControl(app()).isBoughtBook(userId, 1005));
        // The first purchase event the server recorded must carry the publisher 12, the series 67
        // and the signed-in user.
        Map<String, String> purchase = server().events().stream().filter(e -> "purchase".equals(e.get("event")))
                .findFirst().get();
        assertEquals("12", purchase.get("publisherId"));
        assertEquals("67", purchase.get("seriesId"));
        assertEquals(String.valueOf(userId), purchase.get("userId"));
    }

    /**
     * Buys the whole series first from a detail screen and then from the home screen, and ends
     * with the server stopped.
     */
    @Test
    public void buyingTheSeriesUnlocksItsBooks() {
        MainActivity home = startHome();
        Button buy = home.findViewById(R.id.btn_buy_package);
        // The home buy button is only enabled once the home screen has checked what is paid.
        waitFor("the paid check", buy::isEnabled);
        click(buy);
        assertEquals(home.getString(R.string.please_logon_buy_book), toast());

        signIn("fan");
        server().setPaymentAnswersPaid(true);
        BookDetailActivity detail = openDetail(home, 6, 1);
        Button series = detail.findViewById(R.id.btn_series);
        assertTrue(series.isEnabled());
        click(series);
        assertTrue(answerPurchase(DialogInterface.BUTTON_POSITIVE).contains("30.00"));
        // After the series purchase the detail screen offers the download, button 6 unlocks, the
        // home buy button turns off and another book's series button is disabled too.
        waitFor("the series bought", () -> "系列购买完成!".equals(toast()));
        assertEquals(detail.getString(R.string.str_btn_prepare_load), text(detail, R.id.btn_price));
        back(home, detail);
        waitFor("the series unlocked", () -> drawableOf(home, 6) == R.drawable.img_unlock_selector);
        waitFor("the buy button off", () -> !buy.isEnabled());
        assertFalse(((Button) openDetail(home, 7, 2).findViewById(R.id.btn_series)).isEnabled());

        // A second user has bought nothing, so after the home screen resumes the series can be
        // bought again from there.
        signIn("fan2");
        resumeHome();
        waitFor("the buy button on", buy::isEnabled);
        click(buy);
        answerPurchase(DialogInterface.BUTTON_POSITIVE);
        waitFor("the series bought at home", () -> "系列购买完成!".equals(toast()));
        // With the server stopped, a further tap shows the network error toast instead of a
        // purchase dialog.
        server().stop();
        click(buy);
        waitFor("the network error", () -> "网络连接异常，请稍后再试!".equals(toast()));
    }

    /**
     * Toggles sound in settings and checks both the stored switch and the shared player.
     */
    @Test
    public void theSoundSwitchIsKeptAndStartsOrStopsTheMusic() {
        MainActivity home = startHome();
        MediaPlayer player = ReflectionHelpers.getField(app(), "mediaPlayer");
        assertTrue(player.isPlaying());
        click(home.findViewById(R.id.btn_more));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        CheckBox sound = settings.findViewById(R.id.cb_sound);
        assertTrue(sound.isChecked());
        click(sound);
        assertFalse(Utils.isOpenSound(app()));
        assertFalse(player.isPlaying());
        // A new home screen started while sound is off must not restart the music.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(player.isPlaying());
        click(sound);
        assertTrue(player.isPlaying());
    }
}
