package com.neusoft.neuchild.series.sgyy;

import android.os.Environment;

import com.neusoft.neuchild.series.sgyy.activity.MainApplication;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stub.store.StoreServer;

/**
 * The host's part under Robolectric: a mounted SD card with free room, media info for the
 * welcome music, and a fresh store server stand-in that the app's server setting points at.
 */
public class TestApplication extends MainApplication {
    public static StoreServer server;

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A new process starts with no last click; Robolectric keeps statics from test to test.
        ReflectionHelpers.setStaticField(Utils.class, "sLastClickTime", 0L);
        if (server != null) {
            server.stop();
        }
        server = StoreServer.start(0);
        InternetUtils.sServerUrl = server.getBaseUrl();
        super.onCreate();
    }
}
