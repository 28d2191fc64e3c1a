/*
 * Reads a QR code either from live camera preview frames or from a picture the user picks through
 * the menu, and returns the text to the caller. The camera is opened in onResume and released in
 * onPause. Each preview frame goes through onPreviewFrame to decode, which runs the ZXing reader
 * on a private HandlerThread. The result is posted back to the main thread, where onDecoded either
 * ignores a miss or finishes with the text. Two main-thread flags control the flow: mDecoding
 * allows only one job in flight, and mDone stops all work after the first success.
 */
package cn.elrirel.qrcodescan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import cn.elrirel.qrcodescan.widget.TopMenuWidget;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描：从相机预览帧或从相册选取的图片中识别二维码，
 * 成功后以RESULT_OK返回，附带"result"文本
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, View.OnClickListener {
	private static final int REQUEST_MENU = 1;
	private static final int REQUEST_PHOTO = 2;
	/**
	 * The TRY_HARDER hint tells the reader to spend more effort on each image. The map is built
	 * once and only read on the decode thread.
	 */
	private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	static {
		HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private boolean mHasSurface;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private boolean mDecoding; // 正在识别一帧或一张图片
	/**
	 * Set on the first successful read. After that, new frames are skipped and any late result is
	 * dropped, so setResult and finish run only once.
	 */
	private boolean mDone;
	/**
	 * Created and started in onCreate and quit in onDestroy. Every decode job is queued on its
	 * looper and runs in posting order.
	 */
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final QRCodeReader mReader = new QRCodeReader(); // 只在识别线程中使用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.menu_btn).setOnClickListener(this);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
			Camera.Parameters params = mCamera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();
			// Continuous focus is set only when the device lists it. Otherwise the camera keeps
			// its default focus mode.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			}
			// The size is read back after setParameters. Preview frames have this size, and decode
			// needs it to interpret the raw bytes.
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mPreviewWidth = size.width;
			mPreviewHeight = size.height;
			// Only the on-screen preview is rotated. The frame bytes keep the sensor orientation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mCamera.setDisplayOrientation(90);
			}
			// The surface may not exist yet on first resume. In that case surfaceCreated attaches
			// it once it appears, so either order of the two callbacks ends with a bound preview.
			if (mHasSurface) {
				mCamera.setPreviewDisplay(mHolder);
			}
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) { // 没有相机或相机被占用，仍可从相册识别
			// Releases a camera that was only partly opened and leaves mCamera null, so
			// surfaceCreated and onPause skip it.
			closeCamera();
			Toast.makeText(this, R.string.error_scan, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here frees the camera while the activity is hidden. onResume opens it again.
		closeCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDecodeThread.quit();
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopping so no frame is delivered to this activity
			// after release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Toast.makeText(this, R.string.error_scan, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive while a job is running are dropped rather than queued, so at most one
		// frame is decoded at a time.
		if (!mDecoding && !mDone) {
			decode(data, null);
		}
	}

	/** 在识别线程中识别预览帧(NV21)或图片，结果回到主线程 */
	private void decode(final byte[] frame, final Uri photo) {
		mDecoding = true;
		// The sizes are copied when the job is posted, so the job uses the dimensions that match
		// this frame even if onResume changes the fields later.
		final int width = mPreviewWidth, height = mPreviewHeight;
		mDecodeHandler.post(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					// An NV21 frame begins with width×height luminance bytes. The source reads
					// that full area unflipped, so the colour bytes that follow are ignored.
					LuminanceSource source = photo == null
							? new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
							: loadPhoto(photo);
					text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
				} catch (Exception e) { // 未找到二维码，或帧、图片不可读
				} finally {
					// The reader instance is reused across jobs, so its state is cleared after
					// every attempt, whether it succeeded or failed.
					mReader.reset();
				}
				final String result = text;
				// Hands the result to the main thread, where the flags and the UI are touched. A
				// null result means no code was found.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onDecoded(result, photo != null);
					}
				});
			}
		});
	}

	private LuminanceSource loadPhoto(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// The longer side is kept to about 1024 by integer division. For a 4000×3000 photo,
		// 4000/1024 gives 3. An 800×600 image gives 0, which is raised to 1 so the image is not
		// subsampled.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
		options.inJustDecodeBounds = false;
		in = getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// getPixels fills a row-major ARGB array, and RGBLuminanceSource converts it to grey
		// levels for the binarizer.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
	}

	private void onDecoded(String text, boolean fromPhoto) {
		// Cleared before any other check, so after a miss the next preview frame can start a new
		// attempt.
		mDecoding = false;
		if (mDone) {
			return;
		}
		if (text == null) {
			// A miss on a camera frame stays silent because another frame follows. A miss on a
			// chosen photo shows a toast, since nothing retries it.
			if (fromPhoto) {
				Toast.makeText(this, R.string.no_qrcode, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		mDone = true;
		playBeep();
		setResult(RESULT_OK, new Intent().putExtra("result", text));
		finish();
	}

	private void playBeep() {
		try {
			MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player releases itself when the beep ends. Nothing else holds a
					// reference to it.
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) { // 没有提示音也不影响结果
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			finish();
		} else if (v.getId() == R.id.menu_btn) {
			startActivityForResult(new Intent(this, TopMenuWidget.class), REQUEST_MENU);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The menu result opens the system picker for any image type. The picker's result then
		// comes back here as REQUEST_PHOTO.
		if (requestCode == REQUEST_MENU && resultCode == TopMenuWidget.RESULT_CODE_SELECTFROMPHOTO) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PHOTO);
		} else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			decode(null, data.getData());
		}
	}
}
