/*
 * Shows a full-screen panel with two buttons, each tied to a companion app package, plus a close
 * button. For each package, the button launches the installed app if it is on the device, or
 * otherwise opens its download link in whatever handles ACTION_VIEW. The install check scans the
 * list of installed packages. onStart and onStop tell the shared MainApplication to report a start
 * or a quit, and every button click is logged as an analytics event.
 */
package com.neusoft.neuchild.series.sgyy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.neusoft.neuchild.series.sgyy.R;
import com.neusoft.neuchild.series.sgyy.utils.UiHelper;
import com.neusoft.neuchild.series.sgyy.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.List;

public class HomeInfoActivity extends Activity {
	/**
	 * Filled from the "url" extra in initData.
	 */
	private String mAdUrl;// 从Intent中传入的url

	// com.neusoft.neuchild 下载地址
	private String mAdUrl_nzks = "https://imtt.dd.qq.com/16891/5EBAC8601EC45E26C2818DC9D495E76C.apk?fsname=com.neusoft.neuchild_4.12.0_88.apk&csr=1bbd";
	// com.neusoft.neuchild.series.swk 下载地址
	private String mAdUrl_xyj = "https://imtt.dd.qq.com/16891/4CCF44667B021AE6048B54B55E7C129B.apk?fsname=com.neusoft.neuchild.series.swk_1.3.3_8.apk&csr=1bbd";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Tablets get the 4:3 layout. Both layouts must define the nzks, xyj and btn_cancel ids
		// that initView looks up.
		if (!Utils.isTablet(this)) {
			setContentView(R.layout.activity_home_info);
		} else {
			setContentView(R.layout.activity_home_info_4_3);
		}
		PushAgent.getInstance(this).onAppStart();
		// initData runs before initView, so the intent extra is read before any click handler
		// exists.
		initData();
		initView();
	}

	/**
	 * Button labels show install state only as it was when the screen was created. If the user
	 * installs an app while the screen is open, the label is not updated, but the click handler
	 * checks again each time.
	 */
	private void initView() {
		Button btn_dw_nzks = findViewById(R.id.nzks);
		Button btn_dw_xyj = findViewById(R.id.xyj);
		UiHelper.setTypeFace(btn_dw_nzks);
		UiHelper.setTypeFace(btn_dw_xyj);
		if (isAppInstalled(this, "com.neusoft.neuchild")) {
			btn_dw_nzks.setText(R.string.str_dw1_open);
		} else {
			btn_dw_nzks.setText(R.string.str_dw1);
		}
		if (isAppInstalled(this, "com.neusoft.neuchild.series.swk")) {
			btn_dw_xyj.setText(R.string.str_dw2_open);
		} else {
			btn_dw_xyj.setText(R.string.str_dw2);
		}
		ImageButton btn_cancel = findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeInfoActivity.this.finish();
			}
		});
		btn_dw_nzks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons log the same event name, so the analytics data can't tell them
				// apart.
				MobclickAgent.onEvent(HomeInfoActivity.this,
						"click_download_apk");
				// Any exception from resolving the launch intent or starting the activity is
				// caught and printed, and the screen stays open.
				try {
					// 判断是否安装了 com.neusoft.neuchild
					if (isAppInstalled(HomeInfoActivity.this,
							"com.neusoft.neuchild")) {
						Intent intent = getPackageManager()
								.getLaunchIntentForPackage("com.neusoft.neuchild");
						startActivity(intent);
					} else {// 跳转至对应链接
						Uri uri = Uri.parse(mAdUrl_nzks);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		btn_dw_xyj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(HomeInfoActivity.this,
						"click_download_apk");
				try {
					// 判断是否安装了 com.neusoft.neuchild.series.swk
					if (isAppInstalled(HomeInfoActivity.this,
							"com.neusoft.neuchild.series.swk")) {
						Intent intent = getPackageManager()
								.getLaunchIntentForPackage("com.neusoft.neuchild.series.swk");
						startActivity(intent);
					} else {// 跳转至对应链接
						Uri uri = Uri.parse(mAdUrl_xyj);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initData() {
		mAdUrl = getIntent().getStringExtra("url");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		// Asks the application to report a start. MainApplication.startUp reports at most once
		// until quit resets its flag.
		super.onStart();
		((MainApplication) getApplicationContext()).startUp();
	}

	@Override
	protected void onStop() {
		// MainApplication.quit only reports when no process of this package is in the foreground
		// or visible. Moving to another screen of the app therefore does not end the session.
		super.onStop();
		((MainApplication) getApplicationContext()).quit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * 
	 * 由包名检测应用是否被安装
	 * 
	 * @param context
	 * @param packageName
	 *            应用的包名
	 * @return 应用已安装，返回true，反之，返回false
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		// Returns true on an exact package-name match in the installed list and false when the
		// list is null or has no match. The cost is linear in the number of installed packages.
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
