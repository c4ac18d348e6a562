/*
 * Boots the app, waits for the book list and prints one line per book button before saving a
 * screenshot, as a check read by eye rather than by assertions. NATIVE graphics mode lets the
 * decor view draw real pixels into the bitmap.
 */
package com.neusoft.neuchild.series.sgyy;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.neusoft.neuchild.series.sgyy.activity.MainActivity;
import com.neusoft.neuchild.series.sgyy.activity.MainApplication;
import com.neusoft.neuchild.series.sgyy.customerview.BookImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does, lets the main looper run, prints the home
 * screen with every book button's state and saves target/home.png. -Dqualifiers picks the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Launcher {
    @Test
    public void launch() throws Exception {
        // A qualifiers system property replaces the screen that @Config chose, for this run only.
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Books load off the main thread, so the loop idles the main looper and sleeps in 100 ms
        // steps, up to 50 times or about five seconds, until the list fills; if it stays empty the
        // buttons are printed anyway.
        for (int i = 0; i < 50 && application.getBooks().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("store server: " + TestApplication.server.getBaseUrl());
        System.out.println("books: " + application.getBooks().size());
        // Buttons 1 to 50 are looked up by their btn_webisode_ resource names; each line gives the
        // title, position, content size and the name of the background image.
        for (int i = 1; i <= 50; i++) {
            BookImageButton button = activity.findViewById(activity.getResources().getIdentifier(
                    "btn_webisode_" + i, "id", activity.getPackageName()));
            View content = button.findViewById(R.id.fl_content);
            String state = String.valueOf(shadowOf(content.getBackground()).getCreatedFromResId());
            System.out.printf("book %2d %-12s at (%.0f, %.0f) %dx%d background %s%n", i,
                    ((TextView) button.findViewById(R.id.series_title)).getText(), button.getX(), button.getY(),
                    content.getLayoutParams().width, content.getLayoutParams().height,
                    activity.getResources().getResourceEntryName(Integer.parseInt(state)));
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/home.png");
    }
}
