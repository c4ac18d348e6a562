// Stand-in for the push service's registrar: the token PushAgent.enable() made, null before.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PushAgent.PREFS, Context.MODE_PRIVATE).getString("token", null);
    }
}
