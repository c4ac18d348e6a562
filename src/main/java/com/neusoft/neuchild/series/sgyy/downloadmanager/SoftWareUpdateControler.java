package com.neusoft.neuchild.series.sgyy.downloadmanager;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.neusoft.neuchild.series.sgyy.activity.MainApplication;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.Utils;

/**
 * Checks the store server for a newer version of the app and downloads its package.
 */
public class SoftWareUpdateControler {
    private final MainApplication mApplication;

    public SoftWareUpdateControler(Context context) {
        mApplication = (MainApplication) context.getApplicationContext();
    }

    /**
     * Runs on the caller's thread. When the server's version is newer than the app's, marks that
     * an update is needed and downloads the new package under Utils.LOCAL_PATH.
     */
    public void startSoftWareDownloadService() {
        JsonObject answer = InternetUtils.requestJson("/app/version");
        if (answer == null || !answer.has("version")) {
            return;
        }
        String newest = answer.get("version").getAsString();
        if (compareVersions(newest, mApplication.getCurrentVersion()) > 0) {
            mApplication.setIsNeedUpdate(true);
            try {
                InternetUtils.downloadFile(answer.get("url").getAsString(), Utils.LOCAL_PATH + "update/sgyy_" + newest + ".apk");
            } catch (Exception e) {
                Log.e("SoftWareUpdateControler", "update package not downloaded: " + e);
            }
        }
    }

    /**
     * Compares dotted version numbers part by part, so "1.10" is newer than "1.9".
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i].replaceAll("\\D", "0")) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].replaceAll("\\D", "0")) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }
}
