/*
 * Holds the process-wide state: a looping welcome-music player, a lazily created download
 * controller, the logged-in user, and the local and network book lists. onCreate loads app
 * metadata and calls initData. initData reads local books on a worker thread, registers a
 * temporary user if none exists, and then fetches the network book list. Observers are told
 * through NotifyDataChangedUtils each time a list arrives. Usage statistics go out on new threads:
 * download ids are kept per book until downloaded, the read id from turnToPage feeds quitRead, and
 * the start id from startUp feeds quit.
 */
package com.neusoft.neuchild.series.sgyy.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.neusoft.neuchild.series.sgyy.R;
import com.neusoft.neuchild.series.sgyy.common.Info;
import com.neusoft.neuchild.series.sgyy.data.Book;
import com.neusoft.neuchild.series.sgyy.data.Goods;
import com.neusoft.neuchild.series.sgyy.data.User;
import com.neusoft.neuchild.series.sgyy.datacontrol.BookDataControl;
import com.neusoft.neuchild.series.sgyy.datacontrol.UserDataControl;
import com.neusoft.neuchild.series.sgyy.downloadmanager.DownloadAndReadControler;
import com.neusoft.neuchild.series.sgyy.onlineupdate.StatisticsUtils;
import com.neusoft.neuchild.series.sgyy.onlineupdate.UpdateDatabase;
import com.neusoft.neuchild.series.sgyy.utils.ChannelUtil;
import com.neusoft.neuchild.series.sgyy.utils.CrashHandler;
import com.neusoft.neuchild.series.sgyy.utils.NotifyDataChangedUtils;
import com.neusoft.neuchild.series.sgyy.utils.UiHelper;
import com.neusoft.neuchild.series.sgyy.utils.Utils;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends Application {

	private MediaPlayer mediaPlayer;
	private DownloadAndReadControler mDownloadAndReadControler;
	private boolean isServiceConnected = false;
	private final boolean isDownloadServiceConnected = false;
	/**
	 * While true, stopPlayMusic leaves the music playing.
	 */
	private boolean isDuringStartActivity = false;

	private List<Book> mLocalBooks = null;
	/**
	 * Once non-null, this list takes the place of mLocalBooks in getBooks.
	 */
	private List<Book> mNetBooks = null;

	private User mUser = null;
	private UserDataControl mUserDataControl = null;
	private UpdateDatabase mUpdateDatabase = null;
	private final NotifyDataChangedUtils mNotifyObserver = new NotifyDataChangedUtils();

	private String mCurrentVersion;// 当前版本号
	private boolean mIsNeedUpdate = false;// 是否需要更新
	private String mChannel;// 渠道号

	private String mStartId;// 本次启动id
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, String> mDownloadIdMap = Collections.synchronizedMap(new HashMap<Integer, String>());// 下载id的map

	private String mReadId;// 阅读id

	/**
	 * Set by startUp and cleared by quit, so only one start report is sent per foreground session.
	 */
	private boolean mIsStartUp = false;// 是否已上报启动

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("MainApplication", this.toString());
		Info.getInstance().setIsTablet(Utils.isTablet(getApplicationContext()));

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this.getApplicationContext());

		// Created up front so startPlayMusic can start at once. releaseMediaPlayer sets this to
		// null, and startPlayMusic then creates a new player.
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.audio_welcome);
			mediaPlayer.setLooping(true);
		}

		UiHelper.init(this);

		// 初始化app信息
		initApplicationMetaData();
		initData();
		// The channel from ChannelUtil is passed to analytics, and getChannel then stores it in
		// mChannel, replacing the value read from manifest metadata.
		AnalyticsConfig.setChannel(ChannelUtil.getChannel(MainApplication.this));//设置渠道
		getChannel();
	}

	/**
	 * If ChannelUtil throws, the error is swallowed and the earlier mChannel (from metadata, or
	 * null) is returned.
	 */
	public String getChannel() {
		try {
			mChannel = ChannelUtil.getChannel(this);
		} catch (Exception e) {
		}

		return mChannel;
	}

	public void startPlayMusic() {
		// Only plays when the user's sound setting is on.
		if (Utils.isOpenSound(getApplicationContext())) {
			if (mediaPlayer == null) {
				mediaPlayer = MediaPlayer.create(this, R.raw.audio_welcome);
				mediaPlayer.setLooping(true);
			}
			if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		}
	}

	public void stopPlayMusic() {
		// Pauses rather than stops, so the next start resumes from the same position.
		if (null != mediaPlayer && mediaPlayer.isPlaying()
				&& !isDuringStartActivity) {
			mediaPlayer.pause();
		}
	}

	/**
	 * The controller and its service start only on the first call. isServiceConnected keeps the
	 * result of that single attempt.
	 */
	public DownloadAndReadControler getDownloadAndReadControler() {
		if (mDownloadAndReadControler == null) {
			mDownloadAndReadControler = new DownloadAndReadControler(
					getApplicationContext());
			isServiceConnected = mDownloadAndReadControler
					.startDownloadService();
		}
		return mDownloadAndReadControler;
	}

	public boolean isServiceConnected() {
		return isServiceConnected;
	}

	public boolean isDownloadServiceConnected() {
		return isDownloadServiceConnected;
	}

	public boolean isDuringStartActivity() {
		return isDuringStartActivity;
	}

	public void setDuringStartActivity(boolean isDuringStartActivity) {
		this.isDuringStartActivity = isDuringStartActivity;
	}

	public void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * The null checks mean repeated calls reuse the existing database and user helpers. The user
	 * is read on the calling thread; books and signup are handled on a worker thread.
	 */
	public void initData() {

		if (mUpdateDatabase == null) {
			mUpdateDatabase = new UpdateDatabase(this.getApplicationContext());
		}

		if (null == mUserDataControl) {
			mUserDataControl = new UserDataControl(this.getApplicationContext());
		}

		if (null == mUser) {
			mUser = mUserDataControl.getLoginUser();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				BookDataControl bookDataControl = new BookDataControl(
						MainApplication.this.getApplicationContext());

				// Local books are only read if the network list has not arrived yet. Observers get
				// TYPE_LOCAL_INIT only when the read returns a list.
				if (mNetBooks == null) {
					mLocalBooks = bookDataControl.getBookMsg();

					if (mLocalBooks != null) {
						mNotifyObserver
								.notifyChangeDate(NotifyDataChangedUtils.DateType.TYPE_LOCAL_INIT);
					}
				}

				// A user id of -1 means no account. signupTemp with empty fields creates a
				// temporary one. On "successful", the user is read again so the new id is used for
				// signup and the book request.
				if (mUser.getUserId() == -1) {
					String aLoginState = mUpdateDatabase.signupTemp("", "", "",
							"");

					if ("successful".equals(aLoginState)) {
						// 重新从本地数据库中读出user信息
						mUser = mUserDataControl.getLoginUser();
						signup();
					}
				}

				// Runs after any temporary signup, so the request carries the new user id rather
				// than -1.
				updateBooks();

			}

		}).start();

	}

	/**
	 * Never returns null. With no network list and no local list, an empty list is created and
	 * kept in mLocalBooks.
	 */
	public List<Book> getBooks() {
		if (mNetBooks == null) {
			if (mLocalBooks == null) {
				mLocalBooks = new ArrayList<Book>();
			}
			return mLocalBooks;
		} else {
			return mNetBooks;
		}
	}

	public User getLoginUser() {
		return mUser;
	}

	/**
	 * Rereads the user on the calling thread, then refetches books on a worker thread with the new
	 * id.
	 */
	public void updateUser() {
		mUser = mUserDataControl.getLoginUser();

		new Thread(new Runnable() {

			@Override
			public void run() {
				updateBooks();
			}
		}).start();
	}

	public NotifyDataChangedUtils getNotifyObserver() {
		return mNotifyObserver;
	}

	/**
	 * The shown code only calls this from worker threads. If the request returns null, mNetBooks
	 * becomes null and getBooks falls back to the local list. For example, after a failed refetch
	 * the local books show again.
	 */
	public void updateBooks() {
		mNetBooks = mUpdateDatabase.requestBookPackageById(mUser.getUserId(),
				67);

		if (mNetBooks != null) {
			mNotifyObserver
					.notifyChangeDate(NotifyDataChangedUtils.DateType.TYPE_LOGIN_INIT);
		}

	}

	/**
	 * 初始化app信息数据
	 */
	private void initApplicationMetaData() {
		// info.metaData is null when the manifest has no meta-data, and reading from it then
		// throws. Any such failure is printed and leaves mChannel and mCurrentVersion unset.
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			mChannel = info.metaData.getString("UMENG_CHANNEL");
			PackageManager pm = getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			mCurrentVersion = pinfo.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isNeedUpdate() {
		return mIsNeedUpdate;
	}

	public void setIsNeedUpdate(boolean isUpdate) {
		mIsNeedUpdate = isUpdate;
	}

	public String getCurrentVersion() {
		return mCurrentVersion;
	}

	public void signup() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				StatisticsUtils.signup(mUser.getUserId(), mCurrentVersion,
						mChannel);
			}
		}).start();

	}

	public void purchase(final int bookId, final float price) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticsUtils.purchase(mUser.getUserId(), mCurrentVersion,
						mChannel, bookId, price);
			}
		}).start();
	}

	/**
	 * The user id is read fresh from the database, and nothing is reported for ids of 0 or below.
	 * A publisherId of -1 means the publisher and series are taken from the local goods record. If
	 * that record is missing, the -1 and the given seriesId are sent as they are.
	 */
	public void purchase(final int bookId, final float price,
			final int publisherId, final int seriesId) {
		final Book book = new BookDataControl(getApplicationContext())
				.getBookForId(bookId);
		// The analytics events are sent only when the book is found locally, and they are sent
		// regardless of the user id check.
		if (book != null) {
			MobclickAgent.onEvent(MainApplication.this, "buy", book.getName());
			TCAgent.onEvent(MainApplication.this, "buy", book.getName());// 数据统计
		}
		final int userId = new UserDataControl(getApplicationContext())
				.getLoginUser().getUserId();
		if (checkUserId(userId)) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					if (publisherId == -1) {
						Goods goods = new BookDataControl(
								MainApplication.this.getApplicationContext())
								.getGoodsByID(bookId);
						if (goods == null) {
							StatisticsUtils.purchase(userId, mCurrentVersion,
									mChannel, bookId, price, publisherId,
									seriesId);
						} else {
							StatisticsUtils.purchase(userId, mCurrentVersion,
									mChannel, bookId, price,
									goods.getPublisherId(), goods.getSeriesId());
						}
					} else {
						StatisticsUtils.purchase(userId, mCurrentVersion,
								mChannel, bookId, price, publisherId, seriesId);
					}
				}
			}).start();
		}
	}

	/**
	 * The returned download id is stored under the book id so downloaded can report against it
	 * later.
	 */
	public void download(final int bookId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String downloadId = StatisticsUtils.download(mUser.getUserId(),
						mCurrentVersion, mChannel, bookId);
				mDownloadIdMap.put(bookId, downloadId);
			}
		}).start();
	}

	public void download(final int bookId, final int publisherId,
			final int seriesId) {
		final int userId = new UserDataControl(getApplicationContext())
				.getLoginUser().getUserId();
		// Same user id check and publisher lookup as the four-argument purchase.
		if (checkUserId(userId)) {
		
			new Thread(new Runnable() {
				@Override
				public void run() {
					String downloadId = null;
					if (publisherId == -1) {
						Goods goods = new BookDataControl(
								MainApplication.this.getApplicationContext())
								.getGoodsByID(bookId);
						if (goods == null) {
							downloadId = StatisticsUtils.download(userId,
									mCurrentVersion, mChannel, bookId,
									publisherId, seriesId);
						} else {
							downloadId = StatisticsUtils.download(userId,
									mCurrentVersion, mChannel, bookId,
									goods.getPublisherId(), goods.getSeriesId());
						}
					} else {
						downloadId = StatisticsUtils.download(userId,
								mCurrentVersion, mChannel, bookId, publisherId,
								seriesId);
					}
					mDownloadIdMap.put(bookId, downloadId);
				}
			}).start();
		}
	}

	/**
	 * Reports the stored download id for the book, or null if none is stored, then drops the
	 * entry.
	 */
	public void downloaded(final int bookId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticsUtils.downloaded(mDownloadIdMap.get(bookId),
						mCurrentVersion);
				mDownloadIdMap.remove(bookId);
			}
		}).start();
	}

	/**
	 * Each page turn replaces mReadId, so quitRead reports the id from the most recent turn.
	 */
	public void turnToPage(final int bookId, final int chapter,
			final int page) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mReadId = StatisticsUtils.turnToPage(mUser.getUserId(),
						mCurrentVersion, mChannel, bookId, chapter, page, null);
			}
		}).start();
	}

	public void quitRead() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticsUtils.quitReading(mReadId, mCurrentVersion);
			}
		}).start();
	}

	/**
	 * Synchronized with quit. The flag is set before the thread starts, so repeated onStart calls
	 * don't send more reports. mStartId is filled in later by the worker, and stays null if there
	 * is no logged-in user.
	 */
	public synchronized void startUp() {
		if (mStartId == null && !mIsStartUp) {
			mIsStartUp = true;

			new Thread(new Runnable() {

				@Override
				public void run() {
					User user = new UserDataControl(getApplicationContext())
							.getLoginUser();
					if (user != null) {
						mStartId = StatisticsUtils
								.startUp(user.getUserId(),
										mCurrentVersion, mChannel);
					}
				}
			}).start();

		}

	}

	/**
	 * Does nothing while the app is still visible. For example, opening screen B from screen A
	 * runs B.onStart before A.onStop, so A's quit finds the app in the foreground. The start id is
	 * copied and cleared inside the lock, so a following startUp begins a new session.
	 */
	public synchronized void quit() {
		if (!isAppOnForeground() && mIsStartUp) {
			mIsStartUp = false;
			final String startId = mStartId;
			mStartId = null;

			new Thread(new Runnable() {

				@Override
				public void run() {
					StatisticsUtils.quit(startId, mCurrentVersion);
				}
			}).start();

		}
	}

	/** 应用程序是否在前台运行 */
	private boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only positive ids count as real users, which excludes the -1 "no account" value.
	 */
	private boolean checkUserId(int userId) {
		if (userId <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public void resetReadId() {
		mReadId = null;
	}
}
