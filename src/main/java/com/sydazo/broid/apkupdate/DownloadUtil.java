/*
 * Downloads one URL into a preallocated .tmp file with several threads, each fetching one byte
 * range, then renames it to the final name once every byte is in. start launches a coordinator
 * thread that reads the size with a HEAD request, splits the file and joins the part threads;
 * pause only raises a flag that the part loops check. mDone keeps per-part progress across pauses
 * so the next start resumes each range. mGeneration, bumped by every start and reset, lets old
 * threads and queued callbacks see that they are stale.
 */
package com.sydazo.broid.apkupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sydazo.broid.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程分段下载(Range), 可暂停, 继续和重新下载. 回调在主线程.
 */
public class DownloadUtil {

	public interface OnDownloadListener {
		void downloadStart(int fileSize);

		void downloadProgress(int downloadedSize);

		void downloadEnd();
	}

	private final int mThreads;
	private final File mFile;
	private final File mTempFile;
	private final String mUrl;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnDownloadListener mListener;
	/**
	 * Stays -1 until the HEAD request answers and is kept afterwards, so a resumed run skips the
	 * HEAD.
	 */
	private int mFileSize = -1;
	/** 每个线程已下载的字节数 */
	private int[] mDone;
	private volatile boolean mPaused;
	private volatile boolean mRunning;
	/**
	 * Threads and posted callbacks carry the value they began with and stop, or are dropped, once
	 * it no longer matches.
	 */
	private int mGeneration;

	public DownloadUtil(int threads, String localPath, String fileName, String url, Context context) {
		this.mThreads = Math.max(1, threads);
		this.mFile = new File(localPath, fileName);
		this.mTempFile = new File(localPath, fileName + ".tmp");
		this.mUrl = url;
		this.mDone = new int[mThreads];
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.mListener = listener;
	}

	/** 开始或继续下载 */
	public synchronized void start() {
		// While paused with threads still winding down, a new start is allowed; the old threads
		// then see a different generation.
		if ((mRunning && !mPaused) || mFile.exists()) {// 下载中或已下载完
			return;
		}
		mPaused = false;
		mRunning = true;
		final int generation = ++mGeneration;
		new Thread(new Runnable() {
			public void run() {
				download(generation);
			}
		}, "broid-download").start();
	}

	public void pause() {
		mPaused = true;
	}

	/** 重新下载 */
	public synchronized void reset() {
		// Raising the generation before deleting the temp file makes the old part threads stop
		// writing and skip reopening it.
		mPaused = true;
		mGeneration++;
		mDone = new int[mThreads];
		mTempFile.delete();
		mRunning = false;
		start();
	}

	private void download(final int generation) {
		try {
			if (mFileSize < 0) {
				HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
				connection.setRequestMethod("HEAD");
				mFileSize = connection.getContentLength();
				connection.disconnect();
			}
			final int size = mFileSize;
			final int[] done;
			synchronized (this) {// 已被新的下载取代时不再动文件
				if (generation != mGeneration) {
					return;
				}
				mTempFile.getParentFile().mkdirs();
				RandomAccessFile raf = new RandomAccessFile(mTempFile, "rw");
				raf.setLength(size);
				raf.close();
				// 暂停前的线程可能还在写旧的计数
				done = mDone = mDone.clone();
			}
			post(generation, new Runnable() {
				public void run() {
					mListener.downloadStart(size);
				}
			});
			// Ceiling division: size 10 with 3 threads gives block 4 and ranges 0-3, 4-7 and 8-9;
			// with size 2 the third range is 2..1, which part skips.
			final int block = (size + mThreads - 1) / mThreads;
			Thread[] threads = new Thread[mThreads];
			for (int i = 0; i < mThreads; i++) {
				final int index = i;
				threads[i] = new Thread(new Runnable() {
					public void run() {
						part(generation, done, index, index * block, Math.min(size, (index + 1) * block) - 1);
					}
				});
				threads[i].start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			synchronized (this) {
				// Only a current, unpaused run that counted every byte publishes the file.
				if (generation != mGeneration || mPaused || downloaded(done) < size) {
					return;
				}
				mFile.delete();
				mTempFile.renameTo(mFile);
			}
			post(generation, new Runnable() {
				public void run() {
					mListener.downloadEnd();
				}
			});
		} catch (Exception e) {
			Log.w(e);
		} finally {
			synchronized (this) {
				// A superseded run must not mark a newer one as stopped.
				if (generation == mGeneration) {
					mRunning = false;
				}
			}
		}
	}

	private void part(int generation, int[] done, int index, int from, int to) {
		// The range is already finished, e.g. from 0 and to 3 with 4 bytes done.
		if (from + done[index] > to) {
			return;
		}
		InputStream in = null;
		RandomAccessFile raf = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			// Resumes at the first missing byte; the Range end is inclusive.
			connection.setRequestProperty("Range", "bytes=" + (from + done[index]) + "-" + to);
			in = connection.getInputStream();
			synchronized (this) {
				if (generation != mGeneration) {
					return;
				}
				raf = new RandomAccessFile(mTempFile, "rw");
			}
			raf.seek(from + done[index]);
			byte[] buffer = new byte[8192];
			int n;
			// Checked before each read, so a pause or reset stops the part after at most one more
			// buffer.
			while (!mPaused && generation == mGeneration && (n = in.read(buffer)) != -1) {
				raf.write(buffer, 0, n);
				synchronized (done) { // 按进度顺序回调, 最后一次为全部
					done[index] += n;
					final int total = downloaded(done);
					post(generation, new Runnable() {
						public void run() {
							mListener.downloadProgress(total);
						}
					});
				}
			}
			connection.disconnect();
		} catch (Exception e) {
			Log.w(e);
		} finally {// 出错时也关闭
			try {
				if (raf != null) {
					raf.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				Log.w(e);
			}
		}
	}

	private static int downloaded(int[] done) {
		synchronized (done) {
			int total = 0;
			for (int d : done) {
				total += d;
			}
			return total;
		}
	}

	private void post(final int generation, final Runnable runnable) {
		mHandler.post(new Runnable() {
			public void run() {
				// Checked on the main thread when the callback runs, so messages queued before a
				// reset are dropped.
				if (mListener != null && generation == mGeneration) {
					runnable.run();
				}
			}
		});
	}
}
