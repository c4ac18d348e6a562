/*
 * Decodes one background bitmap per home page from a fixed list of six drawables and sets it on
 * that page. It keeps each bitmap and view so they can be released later. A single shared instance
 * holds this state. initBackgroundLoader sets the sample size used by later loads, and each load
 * first releases the previous set.
 */
package com.neusoft.neuchild.series.sgyy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.neusoft.neuchild.series.sgyy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the home pages' background pictures, one per page, and frees them again.
 */
public class BackgroundLoader {
    private static final BackgroundLoader sInstance = new BackgroundLoader();
    private static final int[] PAGE_BACKGROUNDS = {R.drawable.bg_main_1, R.drawable.bg_main_2, R.drawable.bg_main_3,
            R.drawable.bg_main_4, R.drawable.bg_main_5, R.drawable.bg_main_6};
    private final List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    private final List<View> mPages = new ArrayList<View>();
    private int mSampleSize = 1;

    public static BackgroundLoader getInstance() {
        return sInstance;
    }

    /**
     * Phones get the pictures at half size.
     */
    public void initBackgroundLoader(boolean isTablet, int deviceType) {
        // inSampleSize 2 decodes at half width and half height, a quarter of the pixels;
        // deviceType is not used.
        mSampleSize = isTablet ? 1 : 2;
    }

    public synchronized void loadMainBitmap(Context context, List<View> pages) {
        // Releasing first keeps only one set of bitmaps alive when loading is repeated.
        releaseMainBitmap();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mSampleSize;
        // Stops at the shorter of pages and the six drawables, so any page past the sixth gets no
        // background.
        for (int i = 0; i < pages.size() && i < PAGE_BACKGROUNDS.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), PAGE_BACKGROUNDS[i], options);
            mBitmaps.add(bitmap);
            mPages.add(pages.get(i));
            pages.get(i).setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    /**
     * Backgrounds are removed before recycling so that no view keeps drawing a recycled bitmap.
     */
    public synchronized void releaseMainBitmap() {
        for (View page : mPages) {
            page.setBackground(null);
        }
        for (Bitmap bitmap : mBitmaps) {
            bitmap.recycle();
        }
        mPages.clear();
        mBitmaps.clear();
    }
}
