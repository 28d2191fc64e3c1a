/*
 * A dialog that shows update notes and lets the user download, pause, resume, restart and install
 * an APK. The constructor takes the file name from the last path segment of the download URL and
 * targets a folder under the public Downloads directory. onCreate binds the views and relabels the
 * yes button as install when that file already exists. onClick creates and drives a DownloadUtil
 * whose listener feeds the progress bar and calls install when the download ends. install opens
 * the system installer only when the archive's signatures match the running app's.
 */
package com.sydazo.broid.apkupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydazo.broid.R;

import java.io.File;
import java.util.Arrays;

public class UpdateAct extends AlertDialog implements View.OnClickListener {

	private TextView mContentTV;
	private Button mYesBTN;
	private Button mNoBTN;
	private ProgressBar mProgressBar;
	private TextView mDownloadPercent;

	private Context mContext;
	private String mContent;
	private String mDownloadUrl;
	private String mIsForce;
	private ViewFlipper mButtonFlipper;

	private Button mStartBTN;
	private Button mStopBTN;

	private String mLocalPath;
	private String mFileName;
	private File file;

	private int mDownloadMaxSize;
	private Button mReDownloadBTN;

	protected UpdateAct(Context context, String content, String downloadUrl,
			String isForce) {
		super(context, R.style.update_dialog);

		this.mContext = context;
		this.mContent = content;
		this.mDownloadUrl = downloadUrl;
		this.mIsForce = isForce;

		mFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1,
				downloadUrl.length());
		mLocalPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).toString()
				+ "/broidLocal";
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog);

		mContentTV = (TextView) findViewById(R.id.content);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mDownloadPercent = (TextView) findViewById(R.id.download_percent);
		mYesBTN = (Button) findViewById(R.id.yes);
		mNoBTN = (Button) findViewById(R.id.no);
		mStartBTN = (Button) findViewById(R.id.start);
		mStopBTN = (Button) findViewById(R.id.stop);
		mReDownloadBTN = (Button) findViewById(R.id.redownload);

		mButtonFlipper = (ViewFlipper) findViewById(R.id.button_flipper);

		mYesBTN.setOnClickListener(this);
		mNoBTN.setOnClickListener(this);
		mStartBTN.setOnClickListener(this);
		mStopBTN.setOnClickListener(this);
		mReDownloadBTN.setOnClickListener(this);

		mContentTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		mContentTV.setText(mContent);

		// A force flag of "1" hides the refuse button and makes the dialog non-cancelable, so the
		// user cannot leave without updating.
		if ("1".equals(mIsForce)) {
			mNoBTN.setVisibility(View.GONE);
			setCancelable(false);
		}

		mProgressBar.setVisibility(View.GONE);

		// An existing file from an earlier download is offered for install instead of being
		// downloaded again.
		file = new File(mLocalPath + "/" + mFileName);
		if (file.exists()) {
			mYesBTN.setText(getContext().getResources().getString(
					R.string.install));
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.yes) {

			if (file.exists()) {
				install();
			} else {
				// 点击下载
				mButtonFlipper.showNext();
				mProgressBar.setVisibility(View.VISIBLE);

				mDownloadUtil = new DownloadUtil(2, mLocalPath, mFileName,
						mDownloadUrl, mContext);
				mDownloadUtil.start();
				mDownloadUtil
						.setOnDownloadListener(new DownloadUtil.OnDownloadListener() {
							public void downloadStart(int fileSize) {
								// The reported size becomes both the progress maximum and the
								// divisor for the percentage text.
								mDownloadMaxSize = fileSize;
								mProgressBar.setMax(mDownloadMaxSize);
							}

							public void downloadProgress(int downloadedSize) {
								mProgressBar.setProgress(downloadedSize);
								// Multiplying as a long before dividing avoids int overflow and
								// early truncation; for example 512000 of 2048000 bytes shows
								// "25%".
								mDownloadPercent
										.setText(new StringBuilder(String
												.valueOf((downloadedSize * 100L)
														/ mDownloadMaxSize))
												.append("%").toString());
							}

							public void downloadEnd() {
								install();
							}
						});
			}

		} else if (v.getId() == R.id.no) {
			dismiss();
		} else if (v.getId() == R.id.stop) {
			// The stop, start and redownload branches rely on mDownloadUtil having been created by
			// an earlier yes click.
			mDownloadUtil.pause();

		} else if (v.getId() == R.id.start) {
			mDownloadUtil.start();
		} else if (v.getId() == R.id.redownload) {
			// Pauses first, deletes the partial or finished file, then resets the downloader.
			mDownloadUtil.pause();
			if (file.exists()) {
				file.delete();
			}
			mDownloadUtil.reset();
		}
	}

	public void install() {
		// 只安装与本程序签名相同的安装包, 否则删除
		PackageManager pm = mContext.getPackageManager();
		// A null result means the file could not be read as an APK; it is treated as a mismatch
		// and deleted.
		PackageInfo apk = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		try {
			// Arrays.equals compares the signature arrays element by element, so their count and
			// order must match the installed package's.
			if (apk == null || !Arrays.equals(apk.signatures, pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures)) {
				file.delete();
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package info cannot be found, nothing is installed and the file is
			// kept.
			return;
		}
		// ACTION_VIEW with the APK MIME type hands the file URI to the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(mLocalPath, mFileName)),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * Null until yes is clicked with no downloaded file present.
	 */
	private DownloadUtil mDownloadUtil;

}
