/*
 * Buys a single book or the series bundle. clickDownload shows a confirm dialog, and confirming
 * starts a worker thread that pays through UpdateDatabase.pay. The result is posted back to the
 * main thread via UiHelper.sHandler. On success, bought records the purchase and sends event 3; on
 * failure a toast is shown and event 2 is sent. Both go to the optional callback with the book id
 * under "id".
 */
package com.neusoft.neuchild.series.sgyy.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.neusoft.neuchild.series.sgyy.activity.MainApplication;
import com.neusoft.neuchild.series.sgyy.customerview.MyToast;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.CashCoupon;
import com.neusoft.neuchild.series.sgyy.data.PrivilegeGoods;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;

/**
 * Buys a book or the series bundle: asks, pays at the store server and records the purchase.
 * The callback gets event 3 when bought and 2 (refresh) when the payment was not made.
 */
public class BuyHelper {

    public interface TempHelperCallback {
        void callback(int event, Bundle extras);
    }

    private final Context mContext;
    private final int mId;
    private final boolean mIsPackage;
    /**
     * Bundle id, sent to the server in place of mId when mIsPackage is true.
     */
    private final int mPackageId;
    private final String mName;
    /**
     * Price as text; bought parses it with Float.parseFloat, so it must be a plain number such as
     * "12.5".
     */
    private final String mPrice;
    /**
     * 1 means already bought.
     */
    private final int mPayStatus;
    private final int mPublisherId;
    private final int mSeriesId;
    private TempHelperCallback mCallback;

    public BuyHelper(Context context, int id, boolean isPackage, int packageId, String name, String price,
                     int payStatus, PrivilegeGoods privilegeGoods, int publisherId, int seriesId) {
        mContext = context;
        mId = id;
        mIsPackage = isPackage;
        mPackageId = packageId;
        mName = name;
        mPrice = price;
        mPayStatus = payStatus;
        mPublisherId = publisherId;
        mSeriesId = seriesId;
    }

    public BuyHelper(Context context, int id, boolean isPackage, int packageId, String name, String price,
                     int payStatus, PrivilegeGoods privilegeGoods, int publisherId, int seriesId, CashCoupon coupon) {
        this(context, id, isPackage, packageId, name, price, payStatus, privilegeGoods, publisherId, seriesId);
    }

    public void setTempHelperCallback(TempHelperCallback callback) {
        mCallback = callback;
    }

    /**
     * Asks whether to buy; confirming pays at the server.
     */
    public void clickDownload() {
        // Already bought: only a toast, with no dialog, payment or callback.
        if (mPayStatus == 1) {
            MyToast.toast(mContext, "《" + mName + "》已购买", Toast.LENGTH_SHORT);
            return;
        }
        new AlertDialog.Builder(mContext)
                .setTitle(mName)
                .setMessage("购买《" + mName + "》需要" + mPrice + "元，确定购买吗？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pay();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The server call runs off the main thread, and its outcome is posted to the main looper so
     * the toast and callback run on the UI thread.
     */
    private void pay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int userId = new UserDataControl(mContext).getLoginUser().getUserId();
                // For a bundle the server gets type "bundle" with mPackageId; otherwise type
                // "book" with mId.
                final boolean paid = new UpdateDatabase(mContext).pay(userId, mIsPackage, mIsPackage ? mPackageId : mId);
                UiHelper.sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (paid) {
                            bought(userId);
                        } else {
                            MyToast.toast(mContext, "支付未完成，《" + mName + "》没有购买", Toast.LENGTH_LONG);
                            notifyEvent(2);
                        }
                    }
                });
            }
        }).start();
    }

    private void bought(int userId) {
        // The application object must be a MainApplication, or the cast throws.
        MainApplication application = (MainApplication) mContext.getApplicationContext();
        if (mIsPackage) {
            // The books held now count as paid at once; updateUser reloads them later.
            for (Book book : application.getBooks()) {
                // Marks every book the application holds as paid, so screens show the bundle as
                // owned before updateUser finishes.
                book.setPay_status(1);
            }
            application.updateUser();
        } else {
            new UserDataControl(mContext).setBoughtBook(userId, mId);
        }
        // The purchase is reported with mId and the parsed price; for example "12.5" becomes
        // 12.5f.
        application.purchase(mId, Float.parseFloat(mPrice), mPublisherId, mSeriesId);
        notifyEvent(3);
    }

    /**
     * With no callback set the event is dropped. Extras carry mId in both the book and the bundle
     * case.
     */
    private void notifyEvent(int event) {
        if (mCallback != null) {
            Bundle extras = new Bundle();
            extras.putInt("id", mId);
            mCallback.callback(event, extras);
        }
    }
}
