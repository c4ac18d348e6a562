package com.neusoft.neuchild.series.sgyy;

import android.os.Environment;

import com.neusoft.neuchild.series.sgyy.activity.MainApplication;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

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
        if (server != null) {
            server.stop();
        }
        server = StoreServer.start(0);
        InternetUtils.sServerUrl = server.getBaseUrl();
        super.onCreate();
    }
}
