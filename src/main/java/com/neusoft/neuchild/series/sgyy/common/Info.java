/*
 * Holds one shared instance, created eagerly when the class loads, whose tablet flag starts false
 * until set.
 */
package com.neusoft.neuchild.series.sgyy.common;

/**
 * App-wide device information.
 */
public class Info {
    private static final Info sInstance = new Info();
    private boolean mIsTablet = false;

    public static Info getInstance() {
        return sInstance;
    }

    public void setIsTablet(boolean isTablet) {
        mIsTablet = isTablet;
    }
}
