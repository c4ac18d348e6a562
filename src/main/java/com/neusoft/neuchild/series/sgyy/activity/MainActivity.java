/*
 * Runs the main screen of a picture-book series: a ViewFlipper of six map pages holding 50 book
 * buttons, each showing whether its book is locked, downloadable, downloading, waiting, paused,
 * failed or downloaded. The book list comes from MainApplication, and initBooks turns each book's
 * pay status and download-queue state into a button look plus a click listener. Each listener
 * opens BookDetailActivity with a numeric state, and the detail screen's result comes back through
 * onActivityResult and changeUiByState. Progress callbacks from the shared download controller and
 * Observer updates from the application's notifier find buttons by list position and post their
 * changes to the UI thread. Network work (push token, paid check, series price, series purchase)
 * runs on plain threads and returns its result to the UI thread.
 */
package com.neusoft.neuchild.series.sgyy.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.neusoft.neuchild.series.sgyy.R;
import com.neusoft.neuchild.series.sgyy.customerview.BookImageButton;
import com.neusoft.neuchild.series.sgyy.customerview.MyToast;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.BookPackage;
import com.neusoft.neuchild.series.sgyy.data.DownloadQueue;
import com.neusoft.neuchild.series.sgyy.data.MapInfo;
import com.neusoft.neuchild.series.sgyy.data.User;
import com.neusoft.neuchild.series.sgyy.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.sgyy.downloadmanager.SoftWareUpdateControler;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.sgyy.utils.BackgroundLoader;
import com.neusoft.neuchild.series.sgyy.utils.BuyHelper;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.NotifyDataChangedUtils;
import com.neusoft.neuchild.series.sgyy.utils.UiHelper;
import com.neusoft.neuchild.series.sgyy.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Implements Observer so the application's notifier can announce which kind of data changed.
 * Implements GestureDetector.OnGestureListener so horizontal swipes turn pages the same way the
 * arrow buttons do.
 */
public class MainActivity extends Activity implements Observer, GestureDetector.OnGestureListener {

    public static final String TAG = "MainActivity";

    private ImageButton mPreviousPage;
    private ImageButton mNextPage;
    private GestureDetector mDetector;
    private Context mContext;
    /**
     * Opened in a browser by the first companion-app button when that app is not installed. Also
     * passed to HomeInfoActivity, and setAdMsg can replace it at runtime.
     */
    private String mAdUrl = "http://imtt.dd.qq.com/16891/5EBAC8601EC45E26C2818DC9D495E76C.apk?fsname=com.neusoft.neuchild_4.12.0_88.apk&csr=1bbd";
    /**
     * Browser target for the second companion-app button when that app is not installed.
     */
    private String mAdUrl_xyj = "http://imtt.dd.qq.com/16891/4CCF44667B021AE6048B54B55E7C129B.apk?fsname=com.neusoft.neuchild.series.sgyy_1.3.3_8.apk&csr=1bbd";

    private UserDataControl mUserDataControl;
    private ViewFlipper mViewFlipper;
    private Animation mLeftInAnimation;
    private Animation mLeftOutAnimation;
    private Animation mRightInAnimation;
    private Animation mRightOutAnimation;

    /**
     * Filled in initView from mPageIds and handed to BackgroundLoader, which loads the page
     * backgrounds.
     */
    private final List<View> mPageList = new ArrayList<View>();
    private BookDataControl mBookDataControl;
    private User mUser = null;
    private UpdateDatabase mUpdateDatabase = null;
    private SoftWareUpdateControler mSoftWareUpdateControler = null;
    /**
     * Button ids in map order. A button's index here is its tag, its position in mButtons and the
     * position of its book in the application's book list. setupMap reads index i*10+j for child j
     * of page i.
     */
    private final int[] mBtnIds = { R.id.btn_webisode_1, R.id.btn_webisode_2, R.id.btn_webisode_3, R.id.btn_webisode_4, R.id.btn_webisode_5,
            R.id.btn_webisode_6, R.id.btn_webisode_7, R.id.btn_webisode_8, R.id.btn_webisode_9, R.id.btn_webisode_10, R.id.btn_webisode_11,
            R.id.btn_webisode_12, R.id.btn_webisode_13, R.id.btn_webisode_14, R.id.btn_webisode_15, R.id.btn_webisode_16, R.id.btn_webisode_17,
            R.id.btn_webisode_18, R.id.btn_webisode_19, R.id.btn_webisode_20, R.id.btn_webisode_21, R.id.btn_webisode_22, R.id.btn_webisode_23,
            R.id.btn_webisode_24, R.id.btn_webisode_25, R.id.btn_webisode_26, R.id.btn_webisode_27, R.id.btn_webisode_28, R.id.btn_webisode_29,
            R.id.btn_webisode_30, R.id.btn_webisode_31, R.id.btn_webisode_32, R.id.btn_webisode_33, R.id.btn_webisode_34, R.id.btn_webisode_35,
            R.id.btn_webisode_36, R.id.btn_webisode_37, R.id.btn_webisode_38, R.id.btn_webisode_39, R.id.btn_webisode_40, R.id.btn_webisode_41,
            R.id.btn_webisode_42, R.id.btn_webisode_43, R.id.btn_webisode_44, R.id.btn_webisode_45, R.id.btn_webisode_46, R.id.btn_webisode_47,
            R.id.btn_webisode_48, R.id.btn_webisode_49, R.id.btn_webisode_50, };

    /**
     * Six pages. setupMap positions buttons on the first five only, and changeBtnEnable hides the
     * navigation and menu buttons on the last one.
     */
    private final int[] mPageIds = { R.id.page_1, R.id.page_2, R.id.page_3, R.id.page_4, R.id.page_5, R.id.page_6 };

    /**
     * Filled in initView in mBtnIds order, so mButtons.get(i) always belongs to books.get(i).
     */
    private final List<BookImageButton> mButtons = new ArrayList<BookImageButton>();
    /**
     * TYPE_NONE until initData runs. After that it holds the latest type from update(). initBooks
     * only repaints buttons when its argument equals this field.
     */
    private NotifyDataChangedUtils.DateType mCurrentDateType = NotifyDataChangedUtils.DateType.TYPE_NONE;

    /**
     * Built during field initialisation, which runs on the main thread, so runnables posted here
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Registered with the shared download controller in initData and removed in finish(). Its
     * callbacks may arrive off the UI thread, so every button change is posted through handler.
     */
    private final DownloadAndReadControler.OnDownloadLocalListener mOnDownloadLocalListener = new DownloadAndReadControler.OnDownloadLocalListener() {

        @Override
        public void onProgressChanged(int bookId, final int progress) {
            // Null when the book id is not in the application's list, and then no progress is
            // drawn.
            final BookImageButton button = getButtonByBookId(bookId);
            if (button != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        button.changeProgress(progress);
                    }
                });
            }
        }

        @Override
        public void onDownloadError(int bookId, int errorCode) {
            final BookImageButton button = getButtonByBookId(bookId);
            if (button != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Clears the progress and routes taps to the pause listener, so the detail
                        // screen opens with state 4.
                        button.changeProgress(0);
                        button.setOnClickListener(mClickPauseListener);
                    }
                });
            }
        }

        @Override
        public void onDownloadComplete(int bookId) {
            final BookImageButton button = getButtonByBookId(bookId);
            // Tells the application the book is downloaded before the UI runnable is queued.
            getMainApplication().downloaded(bookId);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    button.setDownloadOverStatus();
                    button.setOnClickListener(mClickDownloadOverListener);
                }
            });
        }

        @Override
        public void onDownloadNextBook(int bookId) {
            // The queue has moved on to this book, so its button switches to the downloading look
            // and request code 3.
            final BookImageButton button = getButtonByBookId(bookId);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    button.setDownloadingStatus();
                    button.setOnClickListener(mClickDownloadingListener);
                }
            });
        }
    };
    /**
     * Index of the visible page, from 0 to mPageIds.length - 1. The arrow handlers and onFling
     * keep it in step with the flipper, and changeBtnEnable reads it.
     */
    private int mCurrentIndex = 0;

    View.OnClickListener btn_OnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Returns early whenever Utils.isFastClick reports true, so rapid taps do not open
            // screens twice.
            if (Utils.isFastClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_more:
                    Intent intent = new Intent(mContext, SettingActivity.class);
                    // Request codes 1 and 2 are ignored by onActivityResult, so nothing is
                    // refreshed when these screens close.
                    startActivityForResult(intent, 1);
                    break;
                case R.id.btn_login:
                    Intent intent1 = new Intent(mContext, LoginActivity.class);
                    startActivityForResult(intent1, 2);
                    break;
                case R.id.btn_previous_page:
                    // Bounded at 0. The index is changed before changeBtnEnable so the arrows
                    // reflect the page being shown.
                    if (mCurrentIndex > 0) {
                        mCurrentIndex--;
                        changeBtnEnable();
                        // Going back uses the right-in and right-out animations and going forward
                        // uses the left ones, matching onFling.
                        mViewFlipper.setInAnimation(mRightInAnimation);
                        mViewFlipper.setOutAnimation(mRightOutAnimation);
                        mViewFlipper.showPrevious();

                    }
                    break;
                case R.id.btn_next_page:
                    if (mCurrentIndex < mPageIds.length - 1) {
                        mCurrentIndex++;
                        changeBtnEnable();
                        mViewFlipper.setInAnimation(mLeftInAnimation);
                        mViewFlipper.setOutAnimation(mLeftOutAnimation);
                        mViewFlipper.showNext();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Default listener set in initView for every button. Buttons past the end of the book list
     * keep it, and a cancelled detail screen puts it back.
     */
    private final View.OnClickListener mClickUnpublishedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(mContext, "click_unpublish_btn");
            startHomeActivity();
        }
    };

    /**
     * The tag is the button's index, set in initView, so startDetailActivity receives a list
     * position. Codes: 1 lock, 2 unlock, 3 downloading, 4 pause, 5 downloaded, 6 waiting, the same
     * numbers changeUiByState reads back.
     */
    private final View.OnClickListener mClickLockListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 1);
        }
    };

    private final View.OnClickListener mClickUnlockListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 2);
        }
    };

    private final View.OnClickListener mClickDownloadingListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 3);
        }
    };

    private final View.OnClickListener mClickWaitingListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 6);
        }
    };

    private final View.OnClickListener mClickPauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 4);
        }
    };

    private final View.OnClickListener mClickDownloadOverListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startDetailActivity((Integer) v.getTag(), 5);
        }
    };

    private Button buyPackageBtn;
    private BookPackage mBookPackage = null;

    /**
     * initDeviceSize runs first because setupMap, reached through initView, scales button
     * positions by the stored device width and height.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initDeviceSize();
        // Device type 0 uses activity_main and, in setupMap, the 16:10 map file. Any other type
        // uses the 4:3 layout and map.
        if (Utils.getDeviceType() == 0) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main_4_3);
        }

        // Enables push messages and reports the app start to the push agent before the views are
        // built.
        PushAgent pushAgent = PushAgent.getInstance(mContext);
        pushAgent.enable();
        PushAgent.getInstance(this).onAppStart();

        ((MainApplication) getApplication()).setDuringStartActivity(false);
        initView();
        // initView must run first, because initData fills button states through initBooks, which
        // needs mButtons and the flipper. initData also creates mUpdateDatabase, which the token
        // thread below uses.
        initData();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Poll until the push service has a registration id
                String device_token = UmengRegistrar.getRegistrationId(mContext);
                while (device_token == null) {
                    try {
                        // Waits ten seconds between polls. An interrupt is only logged and polling
                        // continues.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    device_token = UmengRegistrar.getRegistrationId(mContext);
                }
                mUpdateDatabase.registerNotificationToken(device_token);
            }
        }).start();
        // With no SD card the user is told and finish() runs, which also unregisters the observer
        // and download listener that initData just installed.
        if (!Utils.hasSdCard()) {
            MyToast.toast(mContext, this.getResources().getString(R.string.no_sdcard), Toast.LENGTH_LONG);
            this.finish();
        }
        initVersionAndUser();
    }

    @Override
    protected void onStart() {
        // Paired with onStop, so the application's start-up and music calls follow the activity
        // becoming visible or hidden.
        super.onStart();
        ((MainApplication) getApplicationContext()).startUp();
        ((MainApplication) getApplicationContext()).startPlayMusic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((MainApplication) getApplicationContext()).quit();
        ((MainApplication) getApplicationContext()).stopPlayMusic();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cleanup lives in finish() so it runs on every self-finish path (exit dialog, missing SD
        // card). deleteObservers clears every observer of the shared notifier, not just this
        // activity.
        super.finish();
        this.getMainApplication().getNotifyObserver().deleteObservers();
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookShelf(null);
        BackgroundLoader.getInstance().releaseMainBitmap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the current type, so initBooks' equality check always passes and all button
        // states are rebuilt from the book list and download queues.
        initBooks(mCurrentDateType);
        MobclickAgent.onResume(this);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs off the UI thread because it queries the server. A state of 0 disables the
                // series-buy button and any other value enables it.
                final int state = mUpdateDatabase.is_paid(getLoginUser().getUserId(), "9664", "", "", "");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (state == 0) {
                            buyPackageBtn.setEnabled(false);
                        } else {
                            buyPackageBtn.setEnabled(true);
                        }
                    }
                });

            }
        }).start();

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initData() {
        // mUpdateDatabase and mBookDataControl must exist before initBooks reads download queues
        // and before the token and price threads run.
        mUpdateDatabase = new UpdateDatabase(getApplicationContext());
        mBookDataControl = new BookDataControl(getApplicationContext());
        mDownloadAndReadControler = ((MainApplication) getApplication()).getDownloadAndReadControler();
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookShelf(mOnDownloadLocalListener);
        ((MainApplication) getApplication()).getNotifyObserver().addObserver(this);
        // Only on the first pass: TYPE_NONE becomes TYPE_FRIST_INIT, so the initBooks call below
        // matches the current type and fills the buttons.
        if (mCurrentDateType == NotifyDataChangedUtils.DateType.TYPE_NONE) {
            mCurrentDateType = NotifyDataChangedUtils.DateType.TYPE_FRIST_INIT;
            initBooks(NotifyDataChangedUtils.DateType.TYPE_FRIST_INIT);
        }
        // Refreshes the cached series price in the background when Utils.isUpdateSeriesPrice says
        // it is due. The timestamp is only saved when a price actually arrives.
        if (Utils.isUpdateSeriesPrice(mContext)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mUser = getLoginUser();
                    mBookPackage = mUpdateDatabase.getSingleBundle(mUser.getUserId(), 269);
                    if (mBookPackage != null && mBookPackage.getPrice() != null) {
                        Utils.setSeriesPriceTimestamp(mContext, Utils.getDayTimestamp());
                        // Drops the fractional part: "12.50" has its dot at 2 and becomes "12",
                        // while "12" has no dot (-1) and is kept whole.
                        int index = mBookPackage.getPrice().indexOf(".");
                        String tmp_price = index < 0 ? mBookPackage.getPrice() : mBookPackage.getPrice().substring(0, index);
                        Utils.setSeriesPrice(mContext, tmp_price);
                    }
                }
            }).start();
        }
    }

    private void initView() {
        // Clearing keeps the list at exactly six pages if initView runs again.
        if (!mPageList.isEmpty()) {
            mPageList.clear();
        }
        for (int i = 0; i < mPageIds.length; i++) {
            mPageList.add(findViewById(mPageIds[i]));
        }
        BackgroundLoader.getInstance().loadMainBitmap(getApplicationContext(), mPageList);
        Button btn_dw_nzks = findViewById(R.id.nzks);
        Button btn_dw_xyj = findViewById(R.id.xyj);
        // Each companion button reads "open" or "download" depending on whether that package is
        // installed when the screen is built.
        if (isAppInstalled(this, "com.neusoft.neuchild")) {
            btn_dw_nzks.setText(R.string.str_dw1_open);
        } else
            btn_dw_nzks.setText(R.string.str_dw1);

        if (isAppInstalled(this, "com.neusoft.neuchild.series.swk")) {
            btn_dw_xyj.setText(R.string.str_dw2_open);
        } else
            btn_dw_xyj.setText(R.string.str_dw2);
        UiHelper.setTypeFace(btn_dw_nzks);
        UiHelper.setTypeFace(btn_dw_xyj);
        Button btn_more = findViewById(R.id.btn_more);
        Button btn_login = findViewById(R.id.btn_login);
        mPreviousPage = findViewById(R.id.btn_previous_page);
        mNextPage = findViewById(R.id.btn_next_page);
        mViewFlipper = findViewById(R.id.page_parent);
        // Touches reaching the activity go to this detector through onTouchEvent, and it calls
        // onFling on this activity.
        mDetector = new GestureDetector(mContext, this);
        mLeftInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_left_in);
        mLeftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_left_out);
        mRightInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right_in);
        mRightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right_out);
        // The arrows drift 10 pixels and back every two seconds without end (reversing), with the
        // next arrow moving the opposite way.
        TranslateAnimation previousPageAnimation = new TranslateAnimation(0.f, 10.f, 0.f, 0.f);
        previousPageAnimation.setDuration(2000);
        previousPageAnimation.setRepeatCount(Animation.INFINITE);
        previousPageAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        mPreviousPage.setAnimation(previousPageAnimation);
        previousPageAnimation.start();
        TranslateAnimation nextPageAnimation = new TranslateAnimation(0.f, -10.f, 0.f, 0.f);
        nextPageAnimation.setDuration(2000);
        nextPageAnimation.setRepeatCount(Animation.INFINITE);
        nextPageAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        mNextPage.setAnimation(nextPageAnimation);
        nextPageAnimation.start();

        btn_more.setOnClickListener(btn_OnclickListener);
        btn_login.setOnClickListener(btn_OnclickListener);
        mPreviousPage.setOnClickListener(btn_OnclickListener);
        mNextPage.setOnClickListener(btn_OnclickListener);
        // With mCurrentIndex at 0 this hides the previous arrow. It runs before buyPackageBtn is
        // assigned below, which works because changeBtnEnable looks that button up itself.
        changeBtnEnable();
        // Every button starts unpublished, with its index as tag. initBooks later overwrites the
        // first min(books, buttons) of them.
        for (int i = 0; i < mBtnIds.length; i++) {
            BookImageButton button = findViewById(mBtnIds[i]);
            button.setOnClickListener(mClickUnpublishedListener);
            button.setUnpublishedStatus();
            button.setTag(i);
            mButtons.add(button);
        }
        buyPackageBtn = this.findViewById(R.id.btn_buy_package);
        Button homeBtn = this.findViewById(R.id.btn_home);
        homeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isFastClick()) {
                    return;
                }
                MobclickAgent.onEvent(mContext, "click_more_content");
                startHomeActivity();

            }
        });
        buyPackageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utils.isFastClick()) {
                    return;
                }

                onClickBuy();
            }
        });

        btn_dw_nzks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainActivity.this, "click_download_apk");
                // Launches the installed app or opens the download link. Any exception from
                // starting the activity is only logged.
                try {
                    if (isAppInstalled(MainActivity.this, "com.neusoft.neuchild")) {
                        // 取得包管理器
                        PackageManager packageManager = getPackageManager();
                        // 取得该包名的启动接口
                        Intent intent = packageManager.getLaunchIntentForPackage("com.neusoft.neuchild");
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(mAdUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btn_dw_xyj.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainActivity.this, "click_download_apk");
                try {
                    if (isAppInstalled(MainActivity.this, "com.neusoft.neuchild.series.swk")) {
                        // 取得包管理器
                        PackageManager packageManager = getPackageManager();
                        // 取得该包名的启动接口
                        Intent intent = packageManager.getLaunchIntentForPackage("com.neusoft.neuchild.series.swk");
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse(mAdUrl_xyj);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // If the map file cannot be read, the IOException is swallowed and the buttons keep their
        // layout positions.
        try {
            setupMap();
        } catch (IOException e) {

        }
    }

    /**
     * Reads the button layout from a JSON asset with Gson and scales map coordinates to screen
     * pixels. Example: mapW 1000, x 250, device width 1280 gives setX 320. Child 3 of page 1 uses
     * index 13, i.e. mBtnIds[13]. At most five pages of ten children are read, matching the 50
     * ids. setSize receives a fraction of map width, not pixels.
     */
    private void setupMap() throws IOException {

        InputStream is;
        if (Utils.getDeviceType() == 0) {
            is = getAssets().open("map/map_16_10.json");
        } else {
            is = getAssets().open("map/map_4_3.json");
        }

        Gson gson = new Gson();
        Reader reader = new InputStreamReader(is);
        MapInfo mapInfo = gson.fromJson(reader, MapInfo.class);
        // Closing the reader also closes the asset stream under it.
        reader.close();
        List<MapInfo.Coordinate> coordinates = mapInfo.getCoordinateList();
        for (int i = 0; i < Math.min(5, mPageIds.length); i++) {
            FrameLayout page = findViewById(mPageIds[i]);
            for (int j = 0; j < Math.min(10, page.getChildCount()); j++) {
                int index = i * 10 + j;
                MapInfo.Coordinate coordinate = coordinates.get(index);
                BookImageButton bookImageButton = page.findViewById(mBtnIds[index]);
                bookImageButton.setX(coordinate.getX() * 1.f / mapInfo.getMapW() * Utils.getDeviceWidth());
                bookImageButton.setY(coordinate.getY() * 1.f / mapInfo.getMapH() * Utils.getDeviceHeight());
                bookImageButton.setSize(coordinate.getW() * 1.f / mapInfo.getMapW());
            }
        }
    }

    /**
     * Stores the screen's pixel size in Utils and configures BackgroundLoader for tablet and
     * device type before any layout or bitmap work.
     */
    private void initDeviceSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Utils.setDeviceWidth(dm.widthPixels);
        Utils.setDeviceHeight(dm.heightPixels);
        BackgroundLoader.getInstance().initBackgroundLoader(Utils.isTablet(getApplicationContext()), Utils.getDeviceType());
    }

    /**
     * Only when the network is up. The update controller is created lazily on the worker thread
     * and then asked to start its download service.
     */
    private void initVersionAndUser() {
        boolean isNetWorkActive = InternetUtils.isNetworkActive(this);
        if (isNetWorkActive) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (mSoftWareUpdateControler == null)
                        mSoftWareUpdateControler = new SoftWareUpdateControler(mContext);
                    mSoftWareUpdateControler.startSoftWareDownloadService();
                }
            }).start();
        }

    }

    /**
     * Back is consumed on key-down to show the exit dialog instead of closing. Every other event,
     * including back key-up, takes the default path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onDisplayOnExitDlg();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Only request 3, from startDetailActivity, is handled. A series-buy request starts
     * buyRunnable when the buy button is enabled and skips the per-book map.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                if (data != null) {
                    boolean isBuySeries = data.getBooleanExtra("key_buy_series", false);
                    if (isBuySeries) {
                        // 购买整个系列
                        if (buyPackageBtn.isEnabled()) {
                            new Thread(buyRunnable).start();
                        }
                        break;
                    }
                    // uiChangedMap maps button index to a state code. For example {4: 3} under
                    // RESULT_OK turns mButtons[4] into a downloading button.
                    HashMap<Integer, Integer> map = (HashMap<Integer, Integer>) data.getSerializableExtra("uiChangedMap");
                    int bookId = data.getIntExtra("book_id", -1);
                    if (bookId != -1 && map != null && !map.isEmpty()) {

                        if (resultCode == Activity.RESULT_OK) {
                            Set<Integer> keySet = map.keySet();
                            Iterator<Integer> iterator = keySet.iterator();
                            while (iterator.hasNext()) {
                                int index = iterator.next();
                                int state = map.get(index);
                                changeUiByState(index, state);
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            // On cancel, the button of the returned book id gets the unpublished
                            // listener back. Its look is left unchanged.
                            BookImageButton button = getButtonByBookId(bookId);
                            button.setOnClickListener(mClickUnpublishedListener);
                        }
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Codes match the detail-screen codes: 1 lock, 2 unlock, 3 downloading, 4 pause, 6 waiting.
     * Any other code, including 5, leaves the button as it was.
     */
    private void changeUiByState(int index, int state) {
        BookImageButton imageButton = mButtons.get(index);
        if (state == 3) {
            // 下载中
            imageButton.setDownloadingStatus();
            imageButton.setOnClickListener(mClickDownloadingListener);
        } else if (state == 4) {
            // 暂停
            imageButton.setPauseStatus();
            imageButton.setOnClickListener(mClickPauseListener);
        } else if (state == 6) {
            // 等待
            imageButton.setWaitingStatus();
            imageButton.setOnClickListener(mClickWaitingListener);
        } else if (state == 2) {
            // 点击下载
            imageButton.setUnlockStatus();
            imageButton.setOnClickListener(mClickUnlockListener);
        } else if (state == 1) {
            // 点击购买
            imageButton.setLockStatus();
            imageButton.setOnClickListener(mClickLockListener);
        }
    }

    /**
     * The dialog is shown before its content is set, then its buttons are looked up from that
     * content. Confirm releases the media player and finishes the activity, and cancel only
     * dismisses.
     */
    public void onDisplayOnExitDlg() {
        final Dialog dialog = new Dialog(mContext, R.style.Theme_Dialog);
        dialog.show();
        dialog.setContentView(R.layout.dialog_exit);
        Button btnSure = dialog.findViewById(R.id.btn_sure_1);
        btnSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((MainApplication) getApplication()).releaseMediaPlayer();
                finish();
            }
        });

        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        UiHelper.setTypeFace(btnSure);
        UiHelper.setTypeFace(btnCancel);
        UiHelper.setTypeFace(dialog.findViewById(R.id.btn_title));
    }

    /**
     * May be called off the UI thread, so the repaint is posted. The type is recorded first: if a
     * newer update changes mCurrentDateType before an older runnable runs, that runnable's type no
     * longer matches and initBooks skips its loop.
     */
    @Override
    public void update(Observable observable, final Object data) {
        mCurrentDateType = (NotifyDataChangedUtils.DateType) data;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                initBooks((NotifyDataChangedUtils.DateType) data);
            }
        });

    }

    /**
     * Passes the current mAdUrl, which setAdMsg may have replaced, to HomeInfoActivity.
     */
    private void startHomeActivity() {
        Intent intent = new Intent(mContext, HomeInfoActivity.class);
        intent.putExtra("url", mAdUrl);
        startActivity(intent);
    }

    /**
     * Synchronized because onResume and posted Observer updates both call it. A null book list
     * returns with every button unchanged.
     */
    private synchronized void initBooks(NotifyDataChangedUtils.DateType dateType) {
        List<Book> books = getMainApplication().getBooks();
        if (books == null) {
            return;
        }
        int bookSize = books.size();
        int childViewCount = 0;
        // Adds up the child counts of the pages in order. Once they cover the book count, it
        // refreshes the navigation buttons and stops.
        for (int i = 0; mViewFlipper != null && i < mViewFlipper.getChildCount(); i++) {
            FrameLayout view = (FrameLayout) mViewFlipper.getChildAt(i);
            childViewCount += view.getChildCount();
            if (childViewCount >= bookSize) {
                changeBtnEnable();
                break;
            }
        }
        int buttonSize = mButtons.size();
        // The loop runs only when the caller's type equals the current one, and it stops at
        // whichever of books or buttons runs out first.
        for (int i = 0; mCurrentDateType == dateType && i < bookSize && i < buttonSize; i++) {
            BookImageButton button = mButtons.get(i);
            Book book = books.get(i);
            DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(book.getId());
            // Locked when the book is unpaid (pay status other than 1) and its price parses to a
            // non-zero float. "0.00" parses to 0 and is not locked. A price that is not a number
            // throws NumberFormatException.
            if (book.getPay_status() != 1 && Float.valueOf(book.getPrice()).floatValue() != .0f) {
                button.setOnClickListener(mClickLockListener);
                button.setLockStatus();
            } else {
                if (queue == null) {
                    button.setOnClickListener(mClickUnlockListener);
                    button.setUnlockStatus();
                } else {
                    // Queue states use their own numbers: 0 unlock, 1 downloading (detail code 3),
                    // 2 pause (4), 4 waiting (6), 5 downloaded (5), and 6 error look with the
                    // pause listener. Any other state keeps the button's previous look.
                    int state = queue.getState();
                    if (state == 0) {
                        button.setOnClickListener(mClickUnlockListener);
                        button.setUnlockStatus();
                    } else if (state == 5) {
                        button.setOnClickListener(mClickDownloadOverListener);
                        button.setDownloadOverStatus();
                    } else if (state == 1) {
                        button.setOnClickListener(mClickDownloadingListener);
                        button.setDownloadingStatus();
                    } else if (state == 4) {
                        button.setOnClickListener(mClickWaitingListener);
                        button.setWaitingStatus();
                    } else if (state == 2) {
                        button.setOnClickListener(mClickPauseListener);
                        button.setPauseStatus();
                    } else if (state == 6) {
                        button.setOnClickListener(mClickPauseListener);
                        button.setErrorStatus();
                    }
                }
            }
        }
    }

    /**
     * Every MainApplication call here depends on the manifest naming MainApplication as the
     * application class, or this cast fails.
     */
    private MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }

    /**
     * Linear search over the application's book list. The matching position indexes mButtons, and
     * null is returned when no book has this id.
     */
    private BookImageButton getButtonByBookId(int bookId) {
        List<Book> books = getMainApplication().getBooks();
        BookImageButton button = null;
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getId() == bookId) {
                button = mButtons.get(i);
                break;
            }
        }
        return button;
    }

    /**
     * Sends the button index as "book_index", the state code, and whether series buying is
     * enabled. The detail screen answers under request code 3.
     */
    private void startDetailActivity(int bookId, int bookState) {
        Intent intent = new Intent(mContext, BookDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("book_index", bookId);
        bundle.putInt("book_state", bookState);
        bundle.putBoolean("key_buy_series_button_state", buyPackageBtn.isEnabled());
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Horizontal travel over 120 pixels, in either direction, turns the page and velocity is
        // ignored. For example, down at x=600 and up at x=400 gives 200, so the next page shows.
        // The event counts as handled even at the first or last page.
        if (e1.getX() - e2.getX() > 120) {
            if (mCurrentIndex < mPageIds.length - 1) {
                mCurrentIndex++;
                changeBtnEnable();
                mViewFlipper.setInAnimation(mLeftInAnimation);
                mViewFlipper.setOutAnimation(mLeftOutAnimation);
                mViewFlipper.showNext();
            }
            return true;
        } else if (e1.getX() - e2.getX() < -120) {
            if (mCurrentIndex > 0) {
                mCurrentIndex--;
                changeBtnEnable();
                mViewFlipper.setInAnimation(mRightInAnimation);
                mViewFlipper.setOutAnimation(mRightOutAnimation);
                mViewFlipper.showPrevious();
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces the URL used by the first companion-app button and by startHomeActivity.
     */
    public void setAdMsg(String adMsg) {
        mAdUrl = adMsg;
    }

    /**
     * With six pages: index 5 hides the next arrow and the home, login and buy buttons, index 4
     * shows the alternate next-arrow image, and indexes 0 to 3 show the normal selector. The
     * previous arrow is hidden only at index 0.
     */
    private void changeBtnEnable() {
        Button btn_home = findViewById(R.id.btn_home);
        Button btn_login = findViewById(R.id.btn_login);
        // Looked up again on every call because initView calls this before assigning the field.
        buyPackageBtn = this.findViewById(R.id.btn_buy_package);
        if (mCurrentIndex >= mPageIds.length - 1) {
            mNextPage.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
            mNextPage.setVisibility(View.INVISIBLE);
            btn_home.setVisibility(View.INVISIBLE);
            btn_login.setVisibility(View.INVISIBLE);
            buyPackageBtn.setVisibility(View.INVISIBLE);
        } else if (mCurrentIndex == mPageIds.length - 2) {
            mNextPage.setImageResource(R.drawable.btn_next_page2);
            mNextPage.setVisibility(View.VISIBLE);
            btn_home.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            buyPackageBtn.setVisibility(View.VISIBLE);
        } else {
            mNextPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_next_page_selector));
            mNextPage.setVisibility(View.VISIBLE);
            btn_home.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            buyPackageBtn.setVisibility(View.VISIBLE);
        }
        if (mCurrentIndex <= 0) {
            mPreviousPage.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
            mPreviousPage.setVisibility(View.INVISIBLE);
        } else {
            mPreviousPage.setVisibility(View.VISIBLE);
            mPreviousPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_previous_page_selector));
        }

    }

    /**
     * The selected state works as a busy flag. It is set before buyRunnable starts and cleared
     * when its result is posted back, so taps during the fetch are ignored. Logged-out users only
     * get a toast.
     */
    private void onClickBuy() {
        if (!buyPackageBtn.isSelected()) {
            mUser = getLoginUser();
            if (!Utils.isLogin(mContext)) {
                MyToast.toast(this, getResources().getString(R.string.please_logon_buy_book), Toast.LENGTH_LONG);
            } else {
                buyPackageBtn.setSelected(true);
                new Thread(buyRunnable).start();
            }
        }
    }

    /**
     * Creates a new UserDataControl on every call, replacing the field, and returns whatever user
     * it reports as logged in.
     */
    private User getLoginUser() {
        mUserDataControl = new UserDataControl(this);
        return mUserDataControl.getLoginUser();
    }

    /**
     * Fetches the series package off the UI thread, then continues on UiHelper.sHandler. The busy
     * flag is cleared first, so a failed fetch still frees the button. A missing package, name or
     * price shows a network toast and stops. Otherwise a series BuyHelper is built from the
     * package and clickDownload starts the purchase.
     */
    Runnable buyRunnable = new Runnable() {

        @Override
        public void run() {
            mUser = getLoginUser();
            mBookPackage = mUpdateDatabase.getSingleBundle(mUser.getUserId(), 269);
            UiHelper.sHandler.post(new Runnable() {

                @Override
                public void run() {
                    buyPackageBtn.setSelected(false);
                    if (mBookPackage == null || mBookPackage.getName() == null || mBookPackage.getPrice() == null) {
                        MyToast.toast(getApplicationContext(), "网络连接异常，请稍后再试!", Toast.LENGTH_LONG);
                        return;
                    }
                    BuyHelper buyHelper = new BuyHelper(mContext, mBookPackage.getId(), true, mBookPackage.getId(), mBookPackage.getName(),
                            mBookPackage.getPrice(), mBookPackage.getPay_status(), null, -1, -1);
                    buyHelper.setTempHelperCallback(mBuyHelperCallback);
                    buyHelper.clickDownload();

                }
            });
        }
    };
    /**
     * The application's shared controller, taken in initData. Its bookshelf listener is cleared in
     * finish().
     */
    private DownloadAndReadControler mDownloadAndReadControler;

    /**
     * Only event 3, a completed series purchase, shows a toast. All other events are ignored.
     */
    private BuyHelper.TempHelperCallback mBuyHelperCallback = new BuyHelper.TempHelperCallback() {

        @Override
        public void callback(int event, Bundle bundle) {
            switch (event) {
                case 3:
                    MyToast.toast(getApplicationContext(), "系列购买完成!", Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Scans every installed package for an exact name match. A null package list returns false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
