/*
 * Shows a dialog that draws the given url as a black-and-white QR bitmap, with the name
 * underneath. Tapping outside the dialog closes it.
 */
package cn.elrirel.wifigolfscorer.act;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sydazo.broid.Log;
import com.ixvelin.golf.R;

/**
 * 二维码弹窗：把 url 画成二维码，下方显示球员姓名（累计积分页绑定球员用）。
 */
public class QrCodeAct extends Dialog {

	private final String mUrl;
	private final String mName;

	public QrCodeAct(Context context, String url, String name) {
		super(context, R.style.qrcode_dialog);
		mUrl = url;
		mName = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_dialog);
		setCanceledOnTouchOutside(true);
		((TextView) findViewById(R.id.name)).setText(mName);
		// The QR image is 240 dp converted to pixels. For example, at density 2.0 it is 480×480
		// px.
		int size = (int) (240 * getContext().getResources().getDisplayMetrics().density);
		try {
			((ImageView) findViewById(R.id.iv2dcode)).setImageBitmap(createQrCode(mUrl, size));
		} catch (WriterException e) {
			// On an encoding failure the warning is logged and the image view is left without a
			// bitmap.
			Log.w(e);
		}
	}

	/**
	 * Converts each matrix cell to one pixel: set cells become black and clear cells white. The
	 * bitmap takes the matrix's own width and height, and the pixel array is filled row by row at
	 * index y·width + x.
	 */
	private static Bitmap createQrCode(String text, int size) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
