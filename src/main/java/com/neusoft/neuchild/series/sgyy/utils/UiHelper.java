package com.neusoft.neuchild.series.sgyy.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class UiHelper {
    /**
     * Runs posted work on the main thread.
     */
    public static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Typeface sTypeface;

    /**
     * Picks the app's one typeface: the rounded sans serif where the system has it.
     */
    public static void init(Context context) {
        sTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static void setTypeFace(TextView textView) {
        if (textView != null && sTypeface != null) {
            textView.setTypeface(sTypeface);
        }
    }
}
