/*
 * Shows one book's detail page and drives buying, downloading, pausing, resuming, deleting and
 * opening it, keeping the download queue table and the on-screen buttons in step. onCreate runs
 * initData, initView, initContent and updateData in that order; updateData's background server
 * refresh feeds back through the handler into initContent, the gallery row and refresh. mBookState
 * is the page's view of the book (1 not paid, 2 ready to download, 3 downloading, 4 paused, 5
 * downloaded, 6 waiting in the queue), and refreshDownloadState recomputes it from the queue after
 * most user actions. Download callbacks come from a listener registered on the application's
 * shared download controller and are posted to the main thread. State changes for any book are
 * recorded in mUiChanged and handed back to the caller when the activity finishes with a result.
 */
package com.neusoft.neuchild.series.sgyy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.bookengine.engine.BookEngine;
import com.neusoft.bookengine.engine.data.Bookmark;
import com.neusoft.neuchild.series.sgyy.R;
import com.neusoft.neuchild.series.sgyy.common.Logger;
import com.neusoft.neuchild.series.sgyy.customerview.MyToast;
import com.neusoft.neuchild.series.sgyy.customerview.RoundProgressBar;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.BookGallery;
import com.neusoft.neuchild.series.sgyy.data.BookPackage;
import com.neusoft.neuchild.series.sgyy.data.DownloadQueue;
import com.neusoft.neuchild.series.sgyy.data.User;
import com.neusoft.neuchild.series.sgyy.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.sgyy.utils.BuyHelper;
import com.neusoft.neuchild.series.sgyy.utils.InternetUtils;
import com.neusoft.neuchild.series.sgyy.utils.UiHelper;
import com.neusoft.neuchild.series.sgyy.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * bookDetailActivity 在本activity中进行书籍的下载或购买操作，在进行这些操作后，会相应的改动数据库。
 */
@SuppressLint("NewApi")
public class BookDetailActivity extends Activity {
    public static final String TAG = "BookDetailActivity";
    private static final String UNIT_M = "M";
    /**
     * Divisor in setPercentText that turns a 0–100 percent into the matching share of the total
     * size in megabytes.
     */
    private static final int TO_PERCENT = 100;

    /**
     * Gallery images shown in the row below the cover, reloaded by updateZazhiCol; background
     * download threads index into it, so they re-check its size before use, and onDestroy clears
     * it.
     */
    private List<BookGallery> mBookGallerys;
    private BookDataControl mBookDataControl;
    private UserDataControl mUserDataControl;

    private Book mBook;
    private ImageView mBookCover;
    private RoundProgressBar mProgress;
    private TextView tv_progress_persent;
    private Thread mSafeThread;
    private DownloadAndReadControler mDownloadAndReadControler;

    /**
     * Shared wait dialog, created lazily by handler message 13 and closed by message 14, or by
     * message 20 once all three finish flags are set.
     */
    private Dialog mDialog = null;

    private Button btn_exit;
    private Button btn_load;
    private Button priceBtn;
    private Button mBtn_series;

    private RelativeLayout relative_bg;

    private FrameLayout mProgressParent;

    /**
     * Operation codes passed to onDisplayOnReloadDlg to choose between reloadBook and delBook when
     * the user confirms.
     */
    private final int DLG_REDOWNLOAD = 0;
    private final int DLG_DEL = 1;
    Context context = this;
    private Context mContext = this;

    private LinearLayout bookLinear = null;
    private LayoutInflater mInflater = null;
    private User mUser = null;
    /* 当前书籍的id */
    private int mBookId = -1;
    /**
     * 当前书籍在书籍列表中的位置
     */
    private int mIndex = 0;
    /**
     * True between onStop and onResume; runnables posted from background work check it and do
     * nothing while the page is stopped.
     */
    private boolean isStop = false;

    private TextView tv_publishername, tv_issuedate, tv_booksize, tv_age,
            tv_content, tv_title;

    /**
     * Set first thing in onDestroy so gallery download threads and message 16 stop touching views
     * that are being released.
     */
    private boolean mIsDestroyed = false;
    /**
     * The three finish flags gate handler message 20: the wait dialog closes only when the
     * download was started, the server counter call returned and the old local copy was removed.
     */
    private boolean mIsFinish_Load = false;
    private boolean mIsFinish_Http = false;
    private boolean mIsFinish_File = false;
    /**
     * Set by purchase callback event 3 so that the next successful updateData starts the download
     * automatically after the book data is refreshed.
     */
    private boolean mIsBuySuccess = false;

    /**
     * Page-level state code; see refreshDownloadState for how each download queue state maps to it
     * and the price button handler for what each value does on click.
     */
    private int mBookState = 0;

    /**
     * Comes from the launching intent and gates the series purchase button both when it is drawn
     * and on each click.
     */
    private boolean mSeriesBtnEnable = false;

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Integer> mUiChanged = new HashMap<Integer, Integer>();
    /**
     * Called by the download controller, not on the main thread as far as the posting shows; each
     * callback ignores other books' ids, updates mBookState directly and posts only the view
     * changes to the handler.
     */
    private DownloadAndReadControler.OnDownloadLocalListener mOnDownloadLocalListener = new DownloadAndReadControler.OnDownloadLocalListener() {
        @Override
        public void onProgressChanged(final int bookId, final int progress) {
            if (mBook == null || mBook.getId() != bookId) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The reported progress is divided by 10 before display, so a reported 750
                    // shows as 75 percent.
                    setPercentText(progress / 10);
                }
            });
        }

        @Override
        public void onDownloadError(final int bookId, int errorCode) {
            if (mBook == null || mBook.getId() != bookId) {
                return;
            }

            // A failed download becomes paused (4): the button offers to continue and the bar
            // drops to 0.
            mBookState = 4;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    priceBtn.setText(getResources().getString(R.string.str_btn_continue_download));
                    setPercentText(0);
                }
            });
        }

        @Override
        public void onDownloadComplete(final int bookId) {
            if (mBook == null || mBook.getId() != bookId) {
                return;
            }

            // On completion the queue row is reloaded, given the finished state 5 and saved back,
            // so that later refreshDownloadState calls map it to 5 and show the open button.
            mBookState = 5;

            DownloadQueue downloadQueue = mBookDataControl.getDownloadQueueByBookid(bookId);
            downloadQueue.setState(mBookState);
            mBookDataControl.addDownloadQueue(downloadQueue);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    priceBtn.setText(getResources().getString(R.string.str_btn_open));
                    mProgressParent.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onDownloadNextBook(int bookId) {
            if (mBook == null || mBook.getId() != bookId) {
                return;
            }

            // Fired when the controller moves on to this book from the queue, so the page switches
            // to downloading (3) with a pause label.
            mBookState = 3;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    priceBtn.setText(getResources().getString(R.string.str_btn_pause));
                }

            });
        }
    };

    /**
     * Used by refresh: the progress area shows for downloading, waiting and paused books, the
     * delete button for those and for downloaded ones; any other state hides both and drops the
     * delete listener so a stale click cannot delete.
     */
    private void initProgressView() {
        if (mBookState == 3 || mBookState == 6 || mBookState == 4) {
            mProgressParent.setVisibility(View.VISIBLE);
            showDeleteButton();
        } else if (mBookState == 5) {
            mProgressParent.setVisibility(View.GONE);
            showDeleteButton();
        } else {
            mProgressParent.setVisibility(View.GONE);

            Button delBtn = findViewById(R.id.btn_delete);
            // INVISIBLE rather than GONE keeps the button's space so the layout does not shift
            // when it appears.
            delBtn.setVisibility(View.INVISIBLE);
            delBtn.setOnClickListener(null);
        }
    }

    /**
     * 在onCreate函数中调用
     */
    private void initView() {
        // Relies on initData having run, since mBookState, mBook and mBookDataControl are read
        // further down.
        tv_publishername = findViewById(R.id.tv_publishername);
        tv_issuedate = findViewById(R.id.tv_issuedate);
        tv_booksize = findViewById(R.id.tv_booksize);
        tv_age = findViewById(R.id.tv_age);
        tv_content = findViewById(R.id.tv_content);
        tv_title = findViewById(R.id.tv_title);
        UiHelper.setTypeFace(tv_title);

        mBookCover = findViewById(R.id.zazhi_cover);
        btn_load = findViewById(R.id.btn_load);
        UiHelper.setTypeFace(btn_load);
        mBtn_series = findViewById(R.id.btn_series);
        UiHelper.setTypeFace(mBtn_series);
        // Enabled state comes from the launching intent; the click handler checks the same flag
        // again, so the button stays inert even if re-enabled elsewhere.
        mBtn_series.setEnabled(mSeriesBtnEnable);
        mBtn_series.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops a click that follows the previous one too quickly, so double taps do not
                // start two purchase requests.
                if (Utils.isFastClick()) {
                    return;
                }
                if (!mSeriesBtnEnable) {
                    return;
                }
                // buyRunnable fetches the series bundle from the network, so it runs on a new
                // thread and posts its dialog back to the UI.
                new Thread(buyRunnable).start();
            }
        });
        bookLinear = findViewById(R.id.linear_gallery);
        btn_exit = findViewById(R.id.btn_exit);
        mProgress = findViewById(R.id.progress);
        mProgressParent = findViewById(R.id.rl_progress);
        tv_progress_persent = findViewById(R.id.tv_progress_persent);

        // When the page opens on an active or paused download, the bar is restored from the saved
        // queue percent, scaled by 10 like the listener's progress.
        if (mBookState == 3 || mBookState == 6 || mBookState == 4) {
            mProgressParent.setVisibility(View.VISIBLE);
            DownloadQueue downloadQueueByBookid = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
            setPercentText(downloadQueueByBookid.getCompletePercent() / 10);

            showDeleteButton();
        } else if (mBookState == 5) {
            showDeleteButton();
        }

        relative_bg = findViewById(R.id.relative_bg);
        relative_bg.setBackground(getResources().getDrawable(R.drawable.img_detail_bg));
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });

        priceBtn = findViewById(R.id.btn_price);
        // Dispatches on mBookState: 1 swaps in the buy button, 2 starts a download, 5 opens the
        // book, 3 and 6 pause, 4 resumes; each network-dependent branch checks connectivity first
        // and then re-derives the state from the queue.
        priceBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBookState == 1) {
                    if (checkNetWork()) {
                        // For an unpaid book this swaps the price button for btn_load, whose click
                        // runs onClickBtn and so the purchase; touching the background swaps them
                        // back.
                        v.setVisibility(View.GONE);
                        btn_load.setVisibility(View.VISIBLE);
                    }
                } else if (mBookState == 2) {
                    if (checkNetWork()) {
                        // Disabled so a second tap cannot start the same download twice;
                        // mIsFinish_Load lets message 20 close the wait dialog once the other two
                        // steps finish.
                        v.setEnabled(false);
                        onClickDownload();
                        mIsFinish_Load = true;

                        refreshDownloadState();
                    }
                } else if (mBookState == 5) {
                    todoOpenBook();
                } else if (mBookState == 3) {
                    if (checkNetWork()) {
                        todoPause();
                        refreshDownloadState();
                    }
                } else if (mBookState == 6) {
                    if (checkNetWork()) {
                        todoPause();
                        refreshDownloadState();
                    }
                } else if (mBookState == 4) {
                    if (checkNetWork()) {
                        todoDownload();
                        refreshDownloadState();
                    }
                }
            }
        });

        // Same dispatch as the price button for the download states only; downloaded books ignore
        // the click here and an unpaid or ready book does nothing.
        mProgressParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkNetWork()) {
                    return;
                }
                if (mBookState == 5) {
                    return;
                }
                if (mBookState == 3) {
                    todoPause();
                    refreshDownloadState();
                } else if (mBookState == 6) {
                    todoPause();
                    refreshDownloadState();
                } else if (mBookState == 4) {
                    todoDownload();
                    refreshDownloadState();
                }
            }
        });

        relative_bg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (btn_load.getVisibility() == View.VISIBLE) {
                    btn_load.setVisibility(View.GONE);
                    priceBtn.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the touch unconsumed, so the background's own handling
                // still runs after the buttons are swapped back.
                return false;
            }
        });

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // type face
        UiHelper.setTypeFace(findViewById(R.id.img_detail_publisher));
        UiHelper.setTypeFace(tv_publishername);
        UiHelper.setTypeFace(findViewById(R.id.tv_booksize_tag));
        UiHelper.setTypeFace(tv_booksize);
        UiHelper.setTypeFace(findViewById(R.id.tv_makername_tag));
        UiHelper.setTypeFace(findViewById(R.id.tv_makername));
        UiHelper.setTypeFace(findViewById(R.id.tv_age_tag));
        UiHelper.setTypeFace(tv_age);
        UiHelper.setTypeFace(findViewById(R.id.tv_issuedate_tag));
        UiHelper.setTypeFace(tv_issuedate);
        UiHelper.setTypeFace(findViewById(R.id.tv_content_tag));
        UiHelper.setTypeFace(tv_content);
        UiHelper.setTypeFace(priceBtn);
        UiHelper.setTypeFace(tv_progress_persent);
        UiHelper.setTypeFace(findViewById(R.id.tv_str_stop));
        UiHelper.setTypeFace(findViewById(R.id.tv_str_start));
        UiHelper.setTypeFace(findViewById(R.id.tv_str_wait));
        // end type face
    }

    private void showDeleteButton() {
        // The delete button opens the confirmation dialog with DLG_DEL; its listener is reattached
        // each time, which replaces any previous one.
        Button delBtn = findViewById(R.id.btn_delete);
        delBtn.setVisibility(View.VISIBLE);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisplayOnReloadDlg(getResources().getString(R.string.del_sure), DLG_DEL, getResources().getString(R.string.del));
            }
        });
        UiHelper.setTypeFace(delBtn);
    }

    /**
     * 在onCreate函数中调用
     */
    private void initData() {
        // Reads the book from the application's shared book list at the intent's "book_index", so
        // the intent must carry extras and a valid index.
        mUpdateDatabase = new UpdateDatabase(this);

        mDownloadAndReadControler = ((MainApplication) getApplication()).getDownloadAndReadControler();
        // Registers this page for download callbacks; finish removes the registration again.
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookSummary(this
                .mOnDownloadLocalListener);

        // getLoginUser also creates mUserDataControl, which setDetailContent needs, so this call
        // must stay before initContent.
        this.mUser = getLoginUser();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        this.mIndex = bundle.getInt("book_index");
        this.mBook = ((MainApplication) getApplication()).getBooks().get(
                this.mIndex);
        this.mBookId = this.mBook.getId();
        // Starting state is taken from the caller rather than from the queue; refreshDownloadState
        // replaces it later.
        mBookState = bundle.getInt("book_state");

        mBookDataControl = new BookDataControl(context);

        mSeriesBtnEnable = bundle.getBoolean("key_buy_series_button_state", false);

    }

    /**
     * 在onCreate函数中调用
     * <p/>
     * 用于初始化一些数据，在这里为书籍下载或书籍购买按钮设置监听器
     */
    private void initContent() {
        initPrice();
        setDetailContent();
    }

    private void initPrice() {
        // A book counts as free only when its price string is exactly "0.00"; both branches take
        // btn_load's label from getButtonStringResID and the price button's text from
        // getPriceString.
        DownloadQueue downloadQueueByBookid = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
        if (mBook.getPrice().equals("0.00")) {
            int resid = getButtonStringResID(downloadQueueByBookid, true, mBook.getPay_status());
            btn_load.setText(getResources().getString(resid));
            String price = getPriceString(true);
            priceBtn.setText(price);

            btn_load.setBackground(getResources().getDrawable(R.drawable.btn_free_bg));
            priceBtn.setBackground(getResources().getDrawable(R.drawable.btn_free_bg));
        } else {
            int resid = getButtonStringResID(downloadQueueByBookid, false, mBook.getPay_status());
            btn_load.setText(getResources().getString(resid));
            String price = getPriceString(false);
            priceBtn.setText(price);
        }

        // Re-enables the price button, undoing the disable done when a download was started.
        priceBtn.setEnabled(true);
    }

    private int getButtonStringResID(DownloadQueue downloadQueue, boolean isFree,
                                     int payState) {
        int resid = R.string.str_btn_buy;
        if (isFree) {
            resid = R.string.str_btn_prepare_load;
        } else {
            if (payState == 1) {
                resid = R.string.str_btn_prepare_load;
            }
        }

        if (downloadQueue != null) {
            switch (downloadQueue.getState()) {
                case 0:
                    if (isFree) {
                        resid = R.string.str_btn_prepare_load;
                    } else {
                        if (payState == 1) {
                            resid = R.string.str_btn_prepare_load;
                        } else {
                            resid = R.string.str_btn_buy;
                        }
                    }
                    break;
                case 1:
                    resid = R.string.str_btn_loading;
                    break;
                case 2:
                    resid = R.string.str_btn_pause;
                    break;
                case 5:
                    if (payState == 1) {
                        resid = R.string.str_btn_loaded;
                    } else {
                        resid = R.string.str_btn_buy;
                    }
                    break;
                case 4:
                    resid = R.string.str_btn_loading;
                    break;
                default:
                    break;
            }
        }

        return resid;
    }

    private String getPriceString(boolean isFree) {
        // Starts from the price, such as "12.00" followed by the currency string, or the free
        // label; mBookState 2 to 6 then replace it with an action label, and the download states
        // also switch the start, stop or wait view, so this call has a visible side effect.
        String price = "";
        if (isFree) {
            price = getResources().getString(R.string.free_price);
        } else {
            price = mBook.getPrice() + getResources().getString(R.string.str_yuan);
        }

        if (mBookState == 2) {
            price = getResources().getString(R.string.str_btn_prepare_load);
        } else if (mBookState == 5) {
            price = getResources().getString(R.string.str_btn_open);
        } else if (mBookState == 3) {
            price = getResources().getString(R.string.str_btn_pause);

            showStopBtn();
        } else if (mBookState == 4) {
            price = getResources().getString(R.string.str_btn_continue_download);

            showStartBtn();
        } else if (mBookState == 6) {
            price = getResources().getString(R.string.str_btn_pause);

            showWaitBtn();
        }

        return price;
    }

    /**
     * 在updateData函数的调用后调用
     * <p/>
     * 改变显示界面内容，设置按钮的文字显示信息
     */
    private void setDetailContent() {
        if (mBook != null) {
            // Refreshes mBookId here because updateData can change the book's fields after the
            // page is built.
            mBookId = mBook.getId();

            if (mBook.getTotalSize() != null) {
                try {
                    // Whole megabytes by integer division: 5,500,000 bytes gives 5 MB, while
                    // anything under 1,048,576 bytes gives 0 and leaves the size text unchanged; a
                    // non-numeric size is caught and logged.
                    long totalsize = Long.valueOf(mBook.getTotalSize()) / (1024 * 1024);
                    if (totalsize > 0) {
                        tv_booksize.setText(String.valueOf(totalsize) + " MB");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Here the buy label depends on the user's bought-books record rather than pay_status,
            // so a book bought as part of a package is shown as downloadable.
            boolean isPayedPackage = mUserDataControl.isBoughtBook(mUser.getUserId(), mBook.getId());
            if (!mBook.getPrice().equals("0.00") && !isPayedPackage) {
                btn_load.setText(getResources().getString(R.string.str_btn_buy));
            } else {
                btn_load.setText(getResources().getString(R.string.str_btn_prepare_load));
            }
            // The listener is replaced on each refresh; it only acts when the network is up and
            // defers the free, paid and unpaid choice to onClickBtn.
            btn_load.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkNetWork()) {
                        onClickBtn(mBook);
                    }
                }

            });

            if (mBook.getDesc() == null) {
                tv_content.setVisibility(View.GONE);
            } else {
                tv_content.setVisibility(View.VISIBLE);
                tv_content.setText(mBook.getDesc());
            }
            tv_publishername.setText(mBook.getPublisher());
            tv_issuedate.setText(mBook.getPubdate());
            if (!Utils.isEmpty(mBook.getAges())) {
                // Age ranges are displayed with a hyphen, so "3~6" becomes "3-6".
                tv_age.setText(mBook.getAges().replace("~", "-"));
            }
            tv_title.setText(mBook.getName());
        }

        setAboutBookCover();
    }

    /**
     * 在setDetailContent函数中调用
     * <p/>
     * 显示书籍的封面大图
     */
    private void setAboutBookCover() {
        // With no local cover, the default cover is shown at once and the image is downloaded on a
        // background thread, then drawn on the main thread; sizing below uses whatever bitmap is
        // current, so a later download is drawn into the frame sized for the default.
        int dstWidth = getResources().getDimensionPixelSize(
                R.dimen.bookdetail_book_width);

        if (mBook.getImagePathLocal() == null) {
            mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.book_bg)).getBitmap();
            new Thread(new Runnable() {

                @Override
                public void run() {

                    if (downloadBookCover()) {
                        handler.post(new Runnable() {
                            public void run() {

                                // Re-checked on the main thread because downloadBookCover can
                                // return true after setting the path, and the cover is only
                                // redrawn when the file loads.
                                if (mBook.getImagePathLocal() == null) {
                                    return;
                                }
                                mBitmap = Utils
                                        .getLocalBitmap(mBook
                                                .getImagePathLocal());

                                if (mBitmap != null) {
                                    mBitmap = Utils.toRoundCorner(mBitmap, 8);
                                    Drawable drawable = new BitmapDrawable(
                                            getResources(), mBitmap);
                                    mBookCover.setBackground(drawable);
                                }

                            }
                        });
                    }
                }
            }).start();
        } else {
            mBitmap = Utils.getLocalBitmap(mBook.getImagePathLocal());

            // A local path whose file cannot be decoded falls back to the default cover rather
            // than leaving mBitmap null for the sizing below.
            if (mBitmap == null) {
                // 本地封面读取失败时显示默认封面
                mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.book_bg)).getBitmap();
            }
        }

        // 按封面比例计算封面及书脊的尺寸，再进行设置
        int tmp_h = getResources().getDimensionPixelSize(R.dimen.store_book_cell_top_space);
        int tmp_w = getResources().getDimensionPixelSize(R.dimen.store_book_cell_left_space);
        // Keeps the cover's aspect ratio at a fixed width: a 400 by 600 bitmap with a 200 pixel
        // target width gets a height of 600 * 200 / 400 = 300.
        int bitmapHeight = mBitmap.getHeight() * dstWidth / mBitmap.getWidth();
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(dstWidth, bitmapHeight);
        lParams.topMargin = tmp_h;
        mBookCover.setLayoutParams(lParams);

        View book_side = findViewById(R.id.book_side);
        ViewGroup.LayoutParams sideParams = book_side.getLayoutParams();
        // The book side view is the cover plus the cell margins, so it stays larger than the cover
        // by tmp_w in width and tmp_h in height.
        sideParams.height = bitmapHeight + tmp_h;
        sideParams.width = dstWidth + tmp_w;
        book_side.setLayoutParams(sideParams);

        RelativeLayout relativeLayout = (RelativeLayout) book_side.getParent();
        // Half of the side margin is given as left padding on the parent.
        relativeLayout.setPadding(tmp_w / 2, 0, 0, 0);

        // Rounds the corners with a radius of 8 before wrapping the bitmap in a drawable.
        mBitmap = Utils.toRoundCorner(mBitmap, 8);
        Drawable drawable = new BitmapDrawable(getResources(), mBitmap);
        try {
            mBookCover.setBackground(drawable);
        } catch (Exception e) {
            Logger.e(TAG, "请检查本地书籍封面是否存在");
        }
    }

    private void onClickBtn(Book book) {
        // Ignores fast repeat taps and makes sure the local book folder exists before any download
        // starts.
        if (!Utils.isFastClick()) {
            Utils.createFolder(Utils.LOCAL_PATH);
            if (book.getPrice().equals("0.00")) { // 免费书籍可下载
                DownloadQueue dowQueueByBookid = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
                // A free book is started only when it has no queue row or its row id is 0, so an
                // already queued free book is not queued again.
                if (dowQueueByBookid == null || dowQueueByBookid.getId() == 0) {
                    onClickDownload();
                    btn_load.setText(getResources().getString(R.string.str_btn_loading));
                    btn_load.setEnabled(false);
                    mIsFinish_Load = true;
                }
            } else if (book.getPay_status() == 1) {
                onClickDownload();
                btn_load.setText(getResources().getString(R.string.str_btn_loading));
                btn_load.setEnabled(false);
                mIsFinish_Load = true;
            } else {
                if (checkNetWork()) {
                    onClickBuy();
                }
            }
        }
    }

    /**
     * 点击购买事件，未登录时提示登录，否则通过BuyHelper进行购买。
     */
    private void onClickBuy() {
        // Purchasing needs a logged-in user; otherwise only a toast is shown.
        if (!Utils.isLogin(context)) {
            MyToast.toast(context, getResources().getString(R.string.please_logon_buy_book), Toast.LENGTH_LONG);
        } else {
            BuyHelper buyHelper = new BuyHelper(mContext, mBook.getId(), false, -1,
                    mBook.getName(), mBook.getPrice(), mBook.getPay_status(),
                    null, mBook.getPublisherId(), mBook.getSeries().getId(), null);
            // Purchase progress and success come back through mTempHelperCallback, which refreshes
            // the page and on success re-runs updateData.
            buyHelper.setTempHelperCallback(mTempHelperCallback);
            buyHelper.clickDownload();
        }
    }

    private User getLoginUser() {
        // Also (re)creates mUserDataControl as a side effect, which other methods depend on.
        mUserDataControl = new UserDataControl(this);
        return mUserDataControl.getLoginUser();
    }

    private void onClickDownload() {

        // Without an SD card nothing is queued and no flag is set, so the wait dialog is not
        // closed by message 20.
        if (!Utils.hasSdCard()) {
            MyToast.toast(context,
                    getResources().getString(R.string.no_sdcard),
                    Toast.LENGTH_LONG);
        } else {
            // Reports the download to the server on a background thread and then sets the Http
            // flag and sends message 20, which closes the dialog once all three flags are set.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mUpdateDatabase.updateBookDownloadOrCollectionNum(mBook.getId(), 0);

                    mIsFinish_Http = true;
                    handler.sendEmptyMessage(20);
                }
            }).start();

            // Notifies the application before the local queue and files are prepared by
            // dealDownload.
            getMainApplication().download(mBook.getId());
            dealDownload();
        }
    }

    /**
     * 处理下载逻辑
     */
    private void dealDownload() {
        // Records the operation time, then builds the local folder from LOCAL_PATH, the 16
        // characters at positions 71 to 86 of the remote file path, "_" and the book id; substring
        // requires the remote path to be at least 87 characters long.
        mBook.setOperatetime(System.currentTimeMillis());
        String savedPath = Utils.LOCAL_PATH + mBook.getFilePath().substring(71, 87) + "_" + mBook.getId();
        // Any earlier copy at that path is deleted in the background before the new download
        // writes there.
        deleteDirectoryOrFile(savedPath);
        mBook.setFilePathLocal(savedPath);
        mBookDataControl.updateBookMsg(mBook, false);

        // A new queue row of type 4 is added; the package task is started only when
        // addDownloadQueue reports that nothing else is running and the disk has room.
        boolean hasTask = addDownloadQueue(mBook.getId(), 4);
        if (hasTask) {
            Utils.getBookUUID(this, String.valueOf(mBook.getId()));
            mDownloadAndReadControler.startPackageDownloadTask(mBook.getId(), mBook.getFilePath());
        }
    }

    private void todoDownload() {
        // Resumes a paused book: if the disk cannot hold it, every waiting row is paused instead;
        // otherwise it starts at once when nothing else is downloading, or joins the end of the
        // queue.
        boolean hasDownloadingTask = hasDownloadTask();

        boolean isFull = Utils.isDiskFull(mBook.getTotalSize());
        if (isFull) {
            MyToast.toast(getApplicationContext(), getResources().getString(R.string.str_disk_full), Toast.LENGTH_LONG);

            List<DownloadQueue> queue_list = mBookDataControl.getDownloadQueueListByState(4);
            // Disk-full handling pauses all waiting rows and records paused (4) for each book
            // found in the shared list, so the caller's shelf can update.
            for (int i = 0; i < queue_list.size(); i++) {
                DownloadQueue item = queue_list.get(i);
                item.setState(2);
                mBookDataControl.addDownloadQueue(item);

                int nextBookIndex = getIndexByBookId(item.getBookid());
                if (nextBookIndex != -1) {
                    mUiChanged.put(nextBookIndex, 4);
                }
            }
        } else {
            if (!hasDownloadingTask) {
                DownloadQueue queue = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
                // No download is running, so this book's row becomes state 1 and its package task
                // starts; mUiChanged records 3 (downloading).
                queue.setState(1);
                mBookDataControl.addDownloadQueue(queue);

                Utils.getBookUUID(this, String.valueOf(mBook.getId()));
                mDownloadAndReadControler.startPackageDownloadTask(mBook.getId(), mBook.getFilePath());

                mUiChanged.put(mIndex, 3);
            } else {
                prepareToDownload();
                mUiChanged.put(mIndex, 6);
            }
        }
    }

    /**
     * 将书籍放置到下载队列尾
     */
    private void prepareToDownload() {
        // The row is deleted and saved again with id -1 and state 4, so it is stored as a fresh
        // waiting row.
        DownloadQueue dowQueueByBookid = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
        mBookDataControl.deleteDownloadQueue(dowQueueByBookid);
        dowQueueByBookid.setId(-1);
        dowQueueByBookid.setState(4);
        mBookDataControl.addDownloadQueue(dowQueueByBookid);
    }

    private boolean addDownloadQueue(int bookid, int what) {
        // Adds a row for the book and returns true only when a download should start now. A full
        // disk stores state 2 (UI 4); no running row stores state 1 (UI 3) and returns true;
        // otherwise it waits with state 4 (UI 6). "what" is stored as the row type.
        DownloadQueue queue = new DownloadQueue();
        queue.setBookid(bookid);
        DownloadQueue dowQueue_Downloading = mBookDataControl.getDownloadQueueByState(1);

        boolean ret = false;

        boolean isFull = Utils.isDiskFull(mBook.getTotalSize());
        if (isFull) {
            queue.setState(2);
            mUiChanged.put(mIndex, 4);
        } else {
            if (dowQueue_Downloading == null) {
                queue.setState(1);
                mUiChanged.put(mIndex, 3);

                ret = true;
            } else {
                queue.setState(4);
                mUiChanged.put(mIndex, 6);
            }
        }

        queue.setType(what);
        mBookDataControl.addDownloadQueue(queue);
        return ret;
    }

    private void deleteDirectoryOrFile(final String path) {
        // Deletes on a background thread and then sends message 20; when nothing exists at the
        // path the File flag is set at once without sending the message.
        final File destDir = new File(path);
        if (destDir.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (destDir.isDirectory()) {
                        Utils.deleteDirectory(path);
                    } else if (destDir.isFile()) {
                        Utils.deleteFile(path);
                    }

                    mIsFinish_File = true;
                    handler.sendEmptyMessage(20);
                }
            }).start();
        } else {
            mIsFinish_File = true;
        }
    }

    private void updateBookCover(Message msg) {
        // Rereads the gallery entry from the database to get the local path the download thread
        // just saved; arg2 is the cell's position in the row.
        BookGallery bookGallery = (BookGallery) msg.getData().get(
                "book_Gallery");
        bookGallery = mBookDataControl.getGallerys(bookGallery.getId());
        try {
            int tag = msg.arg2;
            ImageView iv_book_cover = bookLinear.getChildAt(tag).findViewById(R.id.iv_book_photo);
            int bookCoverMaxWidth = getResources().getDimensionPixelSize(
                    R.dimen.bookdetail_book_width);
            // Cell size keeps a 3:4 ratio: a width of 160 gives 150 by (150 * 4 / 3) = 200 pixels.
            int dstHeight = (bookCoverMaxWidth - 10) * 4 / 3;
            mBitmap = Utils.getBitmapByPath(bookGallery.getUrlLocalPath(),
                    bookCoverMaxWidth - 10, dstHeight);
            iv_book_cover.setImageBitmap(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkNetWork() {

        boolean isNetWorkActive = InternetUtils.isNetworkActive(BookDetailActivity.this);
        if (!isNetWorkActive) {
            MyToast.toast(context, getResources().getString(R.string.net_connection_err), Toast.LENGTH_SHORT);
        }

        return isNetWorkActive;
    }

    private UpdateDatabase mUpdateDatabase;

    private void updateData() {
        // Fetches the book again from the server on a background thread and applies the result on
        // the main thread: 0 rebuilds the content, gallery and buttons; 3 shows a non-cancelable
        // dialog and closes the page; any other value keeps the old data and shows a failure
        // toast.
        mSafeThread = new Thread() {

            @Override
            public void run() {

                final int stateBookMsg = mUpdateDatabase.requestSingleBook(mBook.getId(), mUser.getUserId(), mBook);

                BookDataControl dataControl = new BookDataControl(mContext);
                dataControl.getBookForId(mBook.getId());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A page that was stopped while the request ran skips all UI work.
                        if (isStop) {
                            return;
                        }

                        if (stateBookMsg == 0) {
                            initContent();
                            handler.post(getDataRunnable);

                            if (mIsBuySuccess) {
                                // Posted again so the automatic download after a purchase runs
                                // after initContent and the queued gallery refresh.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        priceBtn = findViewById(R.id.btn_price);
                                        priceBtn.setVisibility(View.VISIBLE);
                                        btn_load.setVisibility(View.GONE);
                                        priceBtn.setEnabled(false);

                                        onClickDownload();
                                        mIsFinish_Load = true;

                                        refreshDownloadState();
                                    }
                                });
                            }

                        } else if (stateBookMsg == 3) {
                            // Closes the wait dialog before showing the off-shelf notice.
                            handler.sendEmptyMessage(14);
                            AlertDialog.Builder tDialog = new AlertDialog.Builder(
                                    BookDetailActivity.this);
                            tDialog.setMessage(R.string.magazine_put_off);
                            tDialog.setCancelable(false);
                            tDialog.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();

                                            Intent intent = new Intent();
                                            intent.putExtra(
                                                    "book_id",
                                                    mBookId);
                                            // Returns RESULT_CANCELED with the book id and
                                            // finishes without the usual result, so mUiChanged is
                                            // not sent back in this case.
                                            setResult(RESULT_CANCELED,
                                                    intent);
                                            finish(false);
                                        }
                                    });

                            tDialog.show();
                        } else {
                            // update failed
                            if (!isStop) {
                                handler.post(getDataRunnable);
                                handler.sendEmptyMessage(14);
                                MyToast.toast(context, getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
            }
        };
        mSafeThread.start();
    }

    /**
     * Rebuilds the gallery row. Each cell's tag is its position, which message 16 uses to find the
     * cell again. Images without a local path show the placeholder and are downloaded in the
     * background, with the update delivered two seconds later. mIsDestroyed stops pending downloads
     * after onDestroy.
     */
    private void updateZazhiCol() {
        if (bookLinear != null) {
            bookLinear.removeAllViews();
            int bookCoverMaxWidth = getResources().getDimensionPixelSize(
                    R.dimen.bookdetail_book_width);
            // mBitmap starts as the placeholder for each cell and is replaced only when a local
            // image file exists, so cells without a file show the placeholder.
            mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.book_bg)).getBitmap();

            // The list excludes the book's own cover, which is shown separately above.
            mBookGallerys = mBookDataControl.getBookGallerysWithoutBookCover(mBookId);

            for (int i = 0; i < mBookGallerys.size(); i++) {
                final int index = i;
                BookGallery bookGallery = mBookGallerys.get(i);

                final LinearLayout bookCell = (LinearLayout) mInflater.inflate(
                        R.layout.about_book_cell, null);
                bookCell.setTag(i);

                ImageView iv_book_cover = bookCell.findViewById(R.id.iv_book_photo);

                bookLinear.addView(bookCell);

                if (bookGallery.getUrlLocalPath() == null) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            if (mIsDestroyed) {
                                return;
                            }

                            if (downloadBookCover(index)) {
                                Message msg = handler.obtainMessage();
                                msg.what = 16;
                                msg.arg2 = (Integer) bookCell.getTag();

                                Bundle bundle = new Bundle();
                                // The list may be cleared or replaced before the thread finishes,
                                // so the entry is only attached when the index is still in range.
                                if (mBookGallerys != null && mBookGallerys.size() > index) {
                                    BookGallery bookGallery = mBookGallerys.get(index);
                                    bundle.putSerializable("book_Gallery", bookGallery);
                                }
                                msg.setData(bundle);
                                handler.sendMessageDelayed(msg, 2000);
                            }
                        }
                    }).start();
                } else {
                    File file = new File(bookGallery.getUrlLocalPath());
                    if (file.exists()) {
                        // Same 3:4 cell size as updateBookCover uses for downloaded images.
                        int dstHeight = (bookCoverMaxWidth - 10) * 4 / 3;
                        mBitmap = Utils.getBitmapByPath(
                                bookGallery.getUrlLocalPath(), bookCoverMaxWidth - 10,
                                dstHeight);
                    }
                }

                try {
                    iv_book_cover.setImageBitmap(mBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 在setAboutBookCover函数中调用
     * <p/>
     * 下载封面
     *
     * @return 返回是否更新状态
     */
    private boolean downloadBookCover() {

        boolean isUpdate = false;
        // Works only when the image URL has an extension; the file name is everything after the
        // last '/', so ".../img/cover.jpg" is saved as "cover.jpg" in the cover folder.
        String urlpath = mBook.getImagePath();
        String savePath = mBook.getImagePathLocal();
        try {
            if (savePath == null) {
                int pos = urlpath.lastIndexOf(".");

                if (pos < 0) {
                    return isUpdate;
                }

                int nameIndex = urlpath.lastIndexOf("/");
                String imageName = urlpath.substring(nameIndex + 1);
                savePath = InternetUtils.BOOK_COVER_SAVE_LOC_PATH + imageName;
                InternetUtils.downloadFile(urlpath, savePath);

                mBook.setImagePathLocal(savePath);
                // Saves the new local path with the book record so later visits load the cover
                // locally.
                mBookDataControl.addBook(mBook);
                isUpdate = true;
            } else {
                // A recorded path whose file has been removed is downloaded again to the same
                // place.
                File file = new File(savePath);
                if (!file.exists()) {
                    InternetUtils.downloadFile(urlpath, savePath);

                    mBook.setImagePathLocal(savePath);
                    mBookDataControl.addBook(mBook);
                    isUpdate = true;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "下载的封面不存在");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return isUpdate;
    }

    private boolean downloadBookCover(int index) {
        boolean isUpdate = false;

        // Gallery variant: checks the extension on the display URL but names and downloads the
        // file from the original URL, then saves the new local path in the gallery table.
        BookGallery bookGallery = mBookGallerys.get(index);

        String urlpath = bookGallery.getOriginal_urlPath();
        String savePath = bookGallery.getUrlLocalPath();
        try {
            if (savePath == null) {
                int pos = bookGallery.getUrlPath().lastIndexOf(".");
                if (pos < 0) {
                    Logger.e(TAG, "后缀名截取失败！ " + bookGallery.getUrlPath());
                    return isUpdate;
                }

                int nameIndex = urlpath.lastIndexOf("/");
                String imageName = urlpath.substring(nameIndex + 1);
                savePath = InternetUtils.BOOK_GALLERY_COVER_SAVE_LOC_PATH + imageName;
                InternetUtils.downloadFile(urlpath, savePath);

                bookGallery.setUrlLocalPath(savePath);
                mBookDataControl.updateBookGallery(bookGallery);
                isUpdate = true;
            } else {
                File file = new File(savePath);
                if (!file.exists()) {
                    InternetUtils.downloadFile(urlpath, savePath);
                    bookGallery.setUrlLocalPath(savePath);
                    mBookDataControl.updateBookGallery(bookGallery);

                    isUpdate = true;
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "下载的封面不存在:"+urlpath);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return isUpdate;
    }

    /**
     * Created on the activity's thread, so every message and posted runnable runs there: 13 shows
     * the wait dialog once, 14 closes it, 16 updates one gallery cell unless the page was
     * destroyed, and 20 closes it only when all three finish flags are true.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 13:
                    if (mDialog == null) {
                        mDialog = new Dialog(context, R.style.Theme_Dialog);
                    }
                    // The content is set only when the dialog is not already showing, so repeated
                    // 13 messages do not rebuild it.
                    if (!mDialog.isShowing()) {
                        mDialog.setContentView(R.layout.dialog_wait);
                        TextView tv = mDialog.findViewById(R.id.tv_toast);
                        UiHelper.setTypeFace(tv);
                        tv.setText(context.getResources().getString(R.string.loading));
                        mDialog.setCancelable(false);
                        mDialog.show();
                    }

                    break;
                case 14: {
                    // Skips dismissing while the activity is finishing, when the dialog may no
                    // longer be attached.
                    if (mDialog != null && mDialog.isShowing()
                            && !BookDetailActivity.this.isFinishing()) {
                        mDialog.dismiss();
                    }
                }
                break;
                case 16:
                    if (!mIsDestroyed) {
                        updateBookCover(msg);
                    }
                    break;

                case 20: {
                    if (mIsFinish_Load && mIsFinish_Http && mIsFinish_File) {
                        if (mDialog != null && mDialog.isShowing()
                                && !BookDetailActivity.this.isFinishing()) {
                            mDialog.dismiss();
                        }
                    }
                }
                break;
            }

        }
    };

    private Bitmap mBitmap;

    private boolean isRegisterPackageInstallationListener = false;
    /**
     * On any broadcast it closes the wait dialog; when the data string names one particular
     * package it starts the purchase again with the same book details as onClickBuy.
     */
    private final BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 在这里可以结束关闭进度框
            handler.sendEmptyMessage(14);

            if (TextUtils.equals(intent.getDataString(), "package:com.alipay.android.app")) {
                BuyHelper buyHelper = new BuyHelper(mContext, mBook.getId(),
                        false, -1, mBook.getName(), mBook.getPrice(),
                        mBook.getPay_status(), null, mBook.getPublisherId(), mBook.getSeries().getId(), null);
                buyHelper.setTempHelperCallback(mTempHelperCallback);
                buyHelper.clickDownload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is removed and full screen set before setContentView, since window features
        // must be requested before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((MainApplication) getApplicationContext()).setDuringStartActivity(false);
        this.setContentView(R.layout.activity_detail);

        PushAgent.getInstance(this).onAppStart();
        // Cleared so the automatic download after a purchase only happens for a purchase made on
        // this page.
        mIsBuySuccess = false;

        // Order matters: initData loads the book, state and data controls that initView reads,
        // initContent fills the views, and updateData then refreshes everything from the server.
        initData();
        initView();
        initContent();
        updateData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables posted UI updates that were skipped while the page was stopped.
        isStop = false;
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((MainApplication) getApplicationContext()).startUp();
    }

    /**
     * isStop blocks posted UI updates until onResume; the views keep their images until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        ((MainApplication) getApplicationContext()).quit();

        isStop = true;
    }

    /**
     * 将用到的占用内存比较多的资源释放。
     */
    private void releaseResource() {
        // Frees the backgrounds and images of the heavier views; it runs at the end of onDestroy,
        // after the gallery and cover bitmaps are handled.
        Utils.viewBackgroundImageRecycle(this, R.id.btn_exit);
        Utils.viewBackgroundImageRecycle(this, R.id.relative_title);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_load);
        Utils.viewBackgroundImageRecycle(this, R.id.btn_load);
        Utils.viewBackgroundImageRecycle(this, R.id.relative_bg);
        Utils.recycleImage(this, R.id.book_side);
        Utils.recycleImage(this, R.id.zazhi_cover);
    }

    /**
     * mIsDestroyed and removeMessages(16) stop gallery updates from touching views after destruction.
     * The wait dialog is closed first.
     */
    @Override
    protected void onDestroy() {
        mIsDestroyed = true;

        try {
            // The dismiss message and removal of pending gallery updates come first so nothing
            // later in the queue touches views released below.
            handler.sendEmptyMessage(14);
            handler.removeMessages(16);

            // Only unregisters when the receiver was registered, since unregistering an
            // unregistered receiver throws.
            if (isRegisterPackageInstallationListener) {
                unregisterReceiver(mPackageInstallationListener);
            }

            bookLinear.removeAllViews();
            for (int i = 1; i < bookLinear.getChildCount(); i++) {
                ImageView childImg = (ImageView) bookLinear.getChildAt(i);
                Drawable childDrawable = childImg.getDrawable();
                Bitmap bitmap = ((BitmapDrawable) childDrawable).getBitmap();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                childImg.setImageDrawable(null);
            }

            bookLinear = null;
            if (mBookGallerys != null) {
                mBookGallerys.clear();
                mBookGallerys = null;
            }

        } catch (Exception e) {
            // Any failure while clearing the gallery is printed, and cover cleanup below still
            // runs.
            e.printStackTrace();
        }

        // mBitmap holds the last bitmap the page assigned, from either the cover or the gallery.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        releaseResource();
        super.onDestroy();
    }

    private void todoOpenBook() {
        // A downloaded book whose folder is missing only shows a toast and does not open.
        File file = new File(mBook.getFilePathLocal());
        if (!file.exists()) {
            MyToast.toast(getApplicationContext(), getResources().getString(R.string.str_file_not_found), Toast.LENGTH_LONG);
            return;
        }

        // Updates the book's last operation time before the reader starts.
        mBook.setOperatetime(System.currentTimeMillis());
        mBookDataControl.updateBookMsg(mBook, false);

        // 拼装引擎对象
        Intent buildIntent = new Intent(this, BookEngine.class);
        // Fetches the book's key for the reader, passed as "key".
        String uuid = Utils.getBookUUID(this, String.valueOf(mBook.getId()));
        buildIntent.putExtra("key", uuid);
        buildIntent.putExtra("isDownloadSee", false);

        buildIntent.putExtra("bookRootPath", mBook.getFilePathLocal() + "/");
        buildIntent.putExtra("bookId", mBook.getId());
        buildIntent.putExtra("catId", mBook.getCateId());
        buildIntent.putExtra("url", mBook.getFilePath());
        buildIntent.putExtra("seriesId", 67);
        buildIntent.putExtra("is_automatic_page", 1);
        buildIntent.putExtra("shopId", 0);
        Logger.d(TAG, "打开书籍的本地路径 = " + mBook.getFilePathLocal() + "/");

        int orientation = 0;
        // A non-numeric orientation string makes Integer.valueOf throw; an empty one means 0,
        // which like any value other than 1 to 3 opens vertically.
        if (!TextUtils.isEmpty(mBook.getOrientation())) {
            orientation = Integer.valueOf(mBook.getOrientation());
        }

        if (orientation == 1) {
            buildIntent.putExtra("orientation", "vertical");
        } else if (orientation == 2) {
            buildIntent.putExtra("orientation", "horizontal");
        } else if (orientation == 3) {
            buildIntent.putExtra("orientation", "both");
        } else {
            buildIntent.putExtra("orientation", "vertical");
        }

        int userId = -1;
        if (mUser != null) {
            userId = mUser.getUserId();
            if (mUser.getName() != null && !"".equals(mUser.getName())) {
                List<Bookmark> bookMarkDatas = Utils.loadBookMarkData(context, userId, mBook.getId());
                if (bookMarkDatas != null && !bookMarkDatas.isEmpty()) {
                    Bookmark bookmark = bookMarkDatas.get(0);
                    // A saved first bookmark that is not at chapter 0, page 1 makes the page ask
                    // whether to continue there instead of opening at the start.
                    if (bookmark.chapterIndex != 0 || bookmark.pageIndex != 1) {
                        buildIntent.putExtra("userId", userId);
                        // 需要需要弹出是否继续阅读的功能
                        showContinueReadDialog(buildIntent, bookmark);
                        return ;
                    }
                }
            }
        }

        buildIntent.putExtra("userId", userId);
        ((MainApplication) getApplicationContext()).stopPlayMusic();
        // Without a usable bookmark the reader starts at chapter 0, page 1, and the reply for
        // request 4 closes this page in onActivityResult.
        getMainApplication().turnToPage(mBook.getId(), 0, 1);
        startActivityForResult(buildIntent, 4);
    }

    private void showContinueReadDialog(final Intent buildIntent, final Bookmark bookmark) {
        // Both buttons stop the music, point the application at a page and start the reader with
        // request code 4; only "sure" adds the bookmark's chapter and page.
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.show();
        dialog.setContentView(R.layout.dialog_continue_read);
        Button btnSure = dialog.findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                buildIntent.putExtra("chapterIndex", bookmark.chapterIndex);
                buildIntent.putExtra("pageIndex", bookmark.pageIndex);

                ((MainApplication) getApplicationContext()).stopPlayMusic();
                getMainApplication().turnToPage(mBook.getId(), bookmark.chapterIndex, bookmark.pageIndex);
                startActivityForResult(buildIntent, 4);
            }
        });

        final Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                ((MainApplication) getApplicationContext()).stopPlayMusic();
                getMainApplication().turnToPage(mBook.getId(), 0, 1);
                startActivityForResult(buildIntent, 4);
            }
        });

        UiHelper.setTypeFace(btnSure);
        UiHelper.setTypeFace(btnCancel);
        UiHelper.setTypeFace(dialog.findViewById(R.id.btn_title));
    }

    private void todoPause() {
        // Saves the row as paused (2), records 4 for this book, pauses the task, and when no row
        // is still downloading starts the first waiting book.
        DownloadQueue downloadQueue_pause = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
        downloadQueue_pause.setState(2);
        mUiChanged.put(mIndex, 4);
        mBookDataControl.addDownloadQueue(downloadQueue_pause);
        mDownloadAndReadControler.pausePackageDownloadTask(mBook.getId(), mBook.getFilePath());

        boolean hasDownloadingTask = hasDownloadTask();
        if (!hasDownloadingTask) {
            downloadNextBook();
        }
    }

    /**
     * 有否正在下载任务
     */
    private boolean hasDownloadTask() {
        // True when any queue row is in state 1, which is the only state treated as downloading.
        boolean ret = false;
        DownloadQueue dowQueue_Downloading = mBookDataControl.getDownloadQueueByState(1);
        if (dowQueue_Downloading != null) {
            ret = true;
        }

        return ret;
    }

    private void downloadNextBook() {
        // Takes the first waiting row only; a book not found in the shared list is skipped,
        // leaving the queue idle.
        ArrayList<DownloadQueue> queue_list = mBookDataControl.getDownloadQueueListByState(4);
        if (queue_list != null && queue_list.size() > 0) {
            DownloadQueue item = queue_list.get(0);
            int bookId = item.getBookid();

            Object[] result = getIndexAndBookByBookId(bookId);
            int index = (Integer) result[0];
            // 在书城中，下载的书面可能在书架中并没有，就不进行下载任务
            if (index != -1) {
                Book book_next = (Book) result[1];

                boolean isFull = Utils.isDiskFull(book_next.getTotalSize());
                // If that book does not fit, every waiting row is paused instead of just the
                // first.
                if (isFull) {
                    MyToast.toast(getApplicationContext(), getResources().getString(R.string.str_disk_full), Toast.LENGTH_LONG);

                    for (int i = 0; i < queue_list.size(); i++) {
                        DownloadQueue item_in_loop = queue_list.get(i);
                        item_in_loop.setState(2);
                        mBookDataControl.addDownloadQueue(item_in_loop);
                        int nextBookIndex = getIndexByBookId(item_in_loop.getBookid());
                        if (nextBookIndex != -1) {
                            mUiChanged.put(nextBookIndex, 4);
                        }
                    }

                } else {
                    // Otherwise the row becomes state 1, its task starts and its shelf position is
                    // marked 3.
                    item.setState(1);
                    mBookDataControl.addDownloadQueue(item);

                    Utils.getBookUUID(this, String.valueOf(bookId));
                    mDownloadAndReadControler.startPackageDownloadTask(bookId, book_next.getFilePath());
                    mUiChanged.put(index, 3);
                }
            }
        }
    }

    private Object[] getIndexAndBookByBookId(int bookId) {
        // Returns the first matching position and book, or {-1, null} when the id is not in the
        // application's list.
        Object[] objects = {-1, null};
        List<Book> books = getMainApplication().getBooks();
        for (int i = 0; i < books.size(); i++) {
            if (bookId == books.get(i).getId()) {
                objects[0] = i;
                objects[1] = books.get(i);

                break;
            }
        }

        return objects;
    }

    private int getIndexByBookId(int bookId) {
        // Same search as getIndexAndBookByBookId, returning only the position.
        List<Book> books = getMainApplication().getBooks();
        for (int i = 0; i < books.size(); i++) {
            if (bookId == books.get(i).getId()) {
                return i;
            }
        }

        return -1;
    }

    private MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }


    @Override
    public void finish() {
        // Routes every plain finish through finish(true), so a normal close always returns the
        // book id and mUiChanged.
        finish(true);
    }

    private void finish(boolean isNeedSetResult) {
        finish(isNeedSetResult, false);
    }

    private void finish(boolean isNeedSetResult, boolean isSeries) {
        // Detaches the download listener first, so the controller stops calling into this page
        // once it closes.
        mOnDownloadLocalListener = null;
        mDownloadAndReadControler.setOnDownloadLocalListenerForBookSummary(null);
        if (isNeedSetResult) {
            Intent intent = new Intent();
            intent.putExtra("book_id", mBookId);
            intent.putExtra("uiChangedMap", mUiChanged);
            // "key_buy_series" is false on every path shown here, because finish(boolean) passes
            // false.
            intent.putExtra("key_buy_series", isSeries);
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    private void showStartBtn() {
        // Shows the start view and hides the stop and wait views, leaving exactly one of the three
        // visible.
        View startParent = findViewById(R.id.parent_btn_start);
        View stopParent = findViewById(R.id.parent_btn_stop);
        View waitParent = findViewById(R.id.parent_btn_wait);

        startParent.setVisibility(View.VISIBLE);
        stopParent.setVisibility(View.GONE);
        waitParent.setVisibility(View.GONE);
    }

    private void showStopBtn() {
        // Shows the stop view alone.
        View startParent = findViewById(R.id.parent_btn_start);
        View stopParent = findViewById(R.id.parent_btn_stop);
        View waitParent = findViewById(R.id.parent_btn_wait);

        startParent.setVisibility(View.GONE);
        stopParent.setVisibility(View.VISIBLE);
        waitParent.setVisibility(View.GONE);
    }

    private void showWaitBtn() {
        // Shows the wait view alone.
        View startParent = findViewById(R.id.parent_btn_start);
        View stopParent = findViewById(R.id.parent_btn_stop);
        View waitParent = findViewById(R.id.parent_btn_wait);

        startParent.setVisibility(View.GONE);
        stopParent.setVisibility(View.GONE);
        waitParent.setVisibility(View.VISIBLE);
    }

    /**
     * 设置进度和进度显示
     *
     * @param percent on a scale of 0-100
     */
    private void setPercentText(int percent) {
        // 更新进度条
        mProgress.setProgress(percent);

        long totalsize = Long.valueOf(mBook.getTotalSize()) / (1024 * 1024);
        long currentsize = percent * totalsize / TO_PERCENT;
        String showtext = currentsize + UNIT_M + "/" + totalsize + UNIT_M;
        tv_progress_persent.setText(showtext);
    }

    /**
     * 显示确认重新下载或删除的窗口
     */
    public void onDisplayOnReloadDlg(String spec, final int performOpera, String title) {
        // The dismiss listener is attached only when the user confirms, so cancelling leaves the
        // state untouched; after a confirmed operation, dismissal records 2 for this book and
        // re-derives the state from the queue.
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.show();
        dialog.setContentView(R.layout.dialog_reload);
        Button btnSure = dialog.findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mUiChanged.put(mIndex, 2);
                        refreshDownloadState();
                    }
                });
                switch (performOpera) {
                    case DLG_REDOWNLOAD:
                        reloadBook();
                        break;
                    case DLG_DEL:
                        delBook();
                        break;
                    default:
                        break;
                }    //end switch
                dialog.dismiss();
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

    private void reloadBook() {
        // Clears the local path and sizes, removes every queue row and the controller task for the
        // book, then starts the package download again.
        mBook.setDecompressingFilesSize(null);
        mBook.setFilePathLocal(null);
        mBook.setCurrentSize("0");
        mBookDataControl.updateBookMsg(mBook, false);

        ArrayList<DownloadQueue> queue_list = mBookDataControl.getDownloadQueueListByBookid(mBook.getId());
        if (queue_list != null && queue_list.size() > 0) {
            for (DownloadQueue item : queue_list) {
                mBookDataControl.deleteDownloadQueue(item);
            }
        }

        mDownloadAndReadControler.removePackageDownloadTask(mBook.getId(), mBook.getFilePath());
        Utils.getBookUUID(this, String.valueOf(mBook.getId()));
        mDownloadAndReadControler.startPackageDownloadTask(mBook.getId(), mBook.getFilePath());
    }

    private void delBook() {
        // Removes the task, takes the book off the shelf (-1), resets its size, deletes its queue
        // rows and, for a user id other than -1, its bookmarks; then starts the next waiting book
        // when nothing is downloading.
        mDownloadAndReadControler.removePackageDownloadTask(mBook.getId(), mBook.getFilePath());
        mBook.setBooshelfBook(-1);
        mBook.setCurrentSize("0");
        mBookDataControl.updateBookMsg(mBook, false);

        ArrayList<DownloadQueue> queue_list = mBookDataControl.getDownloadQueueListByBookid(mBook.getId());
        if (queue_list != null && queue_list.size() > 0) {
            for (DownloadQueue item : queue_list) {
                mBookDataControl.deleteDownloadQueue(item);
            }
        }

        // 删除该书的书签
        int userId = mUser.getUserId();
        if (userId != -1) {
            deleteAllBookmark(mBook.getId(), userId);
        }

        boolean hasDownloadingTask = hasDownloadTask();
        if (!hasDownloadingTask) {
            downloadNextBook();
        }
    }

    private void deleteAllBookmark(int bookId, int userId) {
        // Loads all of the user's bookmarks and deletes only those whose bookId matches.
        ArrayList<Bookmark> bookmarks = Utils.loadBookMarkData(this, userId);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (bookId != bookmark.bookId) {
                continue;
            }

            Utils.deleteBookmark(this, bookmark);
        }
    }

    private BuyHelper.TempHelperCallback mTempHelperCallback = new BuyHelper.TempHelperCallback() {
        // Single-book purchase events: 1 refreshes at once, 2 posts a refresh to the handler, 3
        // marks the purchase successful and re-runs updateData, which then starts the download.
        @Override
        public void callback(int event, Bundle extras) {
            switch (event) {
                case 1:
                    refresh();
                    break;
                case 2:
                    handler.post(refreshRunnable);
                    break;
                case 3:
                    mIsBuySuccess = true;
                    updateData();
                    break;
                default:
                    break;
            }
        }
    };

    private BuyHelper.TempHelperCallback mBuyHelperCallback = new BuyHelper.TempHelperCallback() {
        // Series purchase: only event 3 is handled, with a toast and a fresh state read from the
        // queue.
        @Override
        public void callback(int event, Bundle extras) {
            switch (event) {
                case 3:
                    MyToast.toast(getApplicationContext(), "系列购买完成!", Toast.LENGTH_LONG);

                    refreshDownloadState();
                    break;
                default:
                    break;
            }
        }
    };

    Runnable buyRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs off the main thread, reloading the user before requesting the bundle with a
            // fixed id; the result is shown through UiHelper's shared handler.
            mUser = getLoginUser();
            final BookPackage bookPackage = mUpdateDatabase.getSingleBundle(mUser.getUserId(), 269);
            UiHelper.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing bundle, name or price is treated as a network failure.
                    if (bookPackage == null || bookPackage.getName() == null || bookPackage.getPrice() == null) {
                        MyToast.toast(getApplicationContext(), "网络连接异常，请稍后再试!", Toast.LENGTH_LONG);
                    } else {
                        BuyHelper buyHelper = new BuyHelper(mContext, bookPackage.getId(),
                                true, bookPackage.getId(), bookPackage.getName(), bookPackage.getPrice(),
                                bookPackage.getPay_status(), null, -1, -1);
                        buyHelper.setTempHelperCallback(mBuyHelperCallback);
                        buyHelper.clickDownload();
                    }
                }
            });
        }
    };

    Runnable getDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Hops to a background thread and back to the handler; both steps check isStop, so a
            // stopped page skips the gallery rebuild and the refresh.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isStop) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStop) {
                                    updateZazhiCol();
                                }
                            }
                        });

                        handler.post(refreshRunnable);
                    }
                }
            }).start();
        }
    };

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Refreshes the content and then closes the wait dialog; skipped when stopped or when
            // no book is loaded.
            if (!isStop && mBook != null) {
                refresh();
                handler.sendEmptyMessage(14);
            }
        }
    };

    private void refresh() {
        // setDetailContent runs before initPrice, so btn_load's label from initPrice replaces the
        // one setDetailContent set; initProgressView then matches the progress and delete views to
        // mBookState.
        setDetailContent();
        initPrice();
        initProgressView();
    }

    private void refreshDownloadState() {
        DownloadQueue downloadQueueByBookid = mBookDataControl.getDownloadQueueByBookid(mBook.getId());
        // A book with pay status other than 1 and a non-zero price is state 1 whatever its queue
        // says; otherwise queue state 0 or no row gives 2, 5 gives 5, 1 gives 3, 4 gives 6, and 2
        // or 6 give 4; any other value keeps the old state.
        if (mBook.getPay_status() != 1 && Float.valueOf(mBook.getPrice()) != 0) {
            mBookState = 1;
        } else if (downloadQueueByBookid == null) {
            mBookState = 2;
        } else {
            int state = downloadQueueByBookid.getState();
            if (state == 0) {
                mBookState = 2;
            } else if (state == 5) {
                mBookState = 5;
            } else if (state == 1) {
                mBookState = 3;
            } else if (state == 4) {
                mBookState = 6;
            } else if (state == 2) {
                mBookState = 4;
            } else if (state == 6) {
                mBookState = 4;
            }
        }
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result, whatever its request code, ends reading in the application and
        // closes this page with the usual result.
        super.onActivityResult(requestCode, resultCode, data);
        getMainApplication().quitRead();
        finish(true);
    }
}
