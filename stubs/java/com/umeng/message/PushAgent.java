// Stand-in for the push service's client: once enabled, the app has one device token.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushAgent {
    static final String PREFS = "push_stand_in";
    private final Context mContext;

    private PushAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    /**
     * Registers the device: makes the app's token the first time and keeps it.
     */
    public void enable() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("token", null) == null) {
            prefs.edit().putString("token", UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public void onAppStart() {
        Log.i("PushAgent", "app start");
    }
}
