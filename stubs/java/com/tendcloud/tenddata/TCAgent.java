// Stand-in for the second analytics service's client: logs what it is given.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
    public static void onEvent(Context context, String eventId, String label) {
        Log.i("TCAgent", "event " + eventId + ": " + label);
    }
}
