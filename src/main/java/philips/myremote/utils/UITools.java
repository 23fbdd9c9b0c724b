package philips.myremote.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to hold UI tools
 * 
 */
public class UITools {
	private static final String LOG = UITools.class.getSimpleName();
	static final String TAG = UITools.class.getSimpleName();
	public static final int THUMB_DIM = 64;

	/**
	 * Decode data file, downsample, and create a Bitmap
	 * 
	 * @param filePath
	 * @param maxWidth
	 * @param maxHeight
	 * @return Bitmap - DownSampled bitmap
	 */
	public static Bitmap getSampleScaledBitmap(String filePath, int maxWidth,
			int maxHeight) {

		Bitmap bmpSrc;
		Bitmap bmp;
		int scale = 1;
		int height = 0;
		int width = 0;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 has no alpha and uses two bytes per pixel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// A bounds-only pass reads outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		width = options.outWidth;
		height = options.outHeight;

		if (width <= maxWidth && height <= maxHeight) {

			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			bmp = BitmapFactory.decodeFile(filePath, options);
		} else {

			// Scaling by the larger ratio keeps the aspect ratio: 2000x1000 into 500x500 gives
			// ratios 4 and 2, so the target is 500x250.
			float ratioWidth = (float) width / maxWidth;
			float ratioHeight = (float) height / maxHeight;
			float ratio;

			ratio = Math.max(ratioWidth, ratioHeight);
			float fWidth = width / ratio;
			float fHeight = height / ratio;
			width = (int) fWidth;
			height = (int) fHeight;

			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			// The decoder uses powers of two for inSampleSize, so a ratio of 2.5 rounds to 3 and
			// may decode at 2. The exact target size comes from the scaling step below.
			scale = (int) FloatMath.ceil(ratio);
			options.inSampleSize = scale;

			bmpSrc = BitmapFactory.decodeFile(filePath, options);
			if (bmpSrc == null) {
				return null;
			}
			bmp = Bitmap.createScaledBitmap(bmpSrc, width, height, false);
			bmpSrc.recycle();

		}

		return bmp;
	}

	/**
	 * <p>
	 * Decode image file, downsample, and create a Bitmap to use for thumbnail
	 * </p>
	 * 
	 * @param filePath
	 * @param maxWidth
	 * @param maxHeight
	 * @return Bitmap - Thumbnail image
	 */
	public static Bitmap getThumbnail(String filePath, int maxWidth,
			int maxHeight) {

		Bitmap bmp;
		int scale = 1;
		int height = 0;
		int width = 0;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		width = options.outWidth;
		height = options.outHeight;

		if (width <= maxWidth && height <= maxHeight) {

			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			bmp = BitmapFactory.decodeFile(filePath, options);
		} else {

			float ratioWidth = (float) width / maxWidth;
			float ratioHeight = (float) height / maxHeight;
			float ratio;

			ratio = Math.max(ratioWidth, ratioHeight);

			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			// No final rescale here, so the result can exceed maxWidth or maxHeight by up to the
			// sample-size rounding.
			scale = (int) FloatMath.ceil(ratio);
			options.inSampleSize = scale;

			bmp = BitmapFactory.decodeFile(filePath, options);
		}

		return bmp;
	}

	/**
	 * Create a Handler with a dedicated UI Thread with priority
	 * <code>THREAD_PRIORITY_BACKGROUND</code>
	 * 
	 * @param threadName
	 * @return Handler
	 */
	public static Handler createBackgroundUIHandler(String threadName) {
		return createBackgroundUIHandler(threadName, Process.THREAD_PRIORITY_BACKGROUND);
	}

	/**
	 * Create a Handler with a dedicated UI Thread with the given priority
	 * 
	 * @param threadName
	 * @param priority
	 * @return Handler
	 */
	public static Handler createBackgroundUIHandler(String threadName, int priority) {
		// The thread must be started before getLooper. It is never quit here, so the caller owns
		// it through the handler's looper.
		final HandlerThread thread = new HandlerThread(threadName, priority);
		thread.start();
		return new Handler(thread.getLooper());
	}

	/**
	 * To convert dp to pixels
	 * 
	 * @param context
	 *            Context of the Calling Activity
	 * @param dip
	 *            dp value to be converted to px
	 * @return
	 */
	public static int convertDipToPx(Context context, int dip) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		// Truncates toward zero: 3 dp at density 1.5 gives 4 px, not 5.
		return (int) (dip * density);
	}

	/**
	 * Converts a Time String in H:mm:ss format (GMT) to milli seconds.
	 * 
	 * @param timeInput
	 * @return long (-1 if conversion is failed)
	 */
	public static long convertTimeStringToMs(String timeInput) {

		// Parsing in GMT makes the result a plain duration, e.g. "1:02:03" gives 3723000. A new
		// formatter per call avoids sharing SimpleDateFormat across threads.
		DateFormat sdf = new SimpleDateFormat("H:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		long timeInMs = -1L;
		try {
			Date date = sdf.parse(timeInput);
			timeInMs = date.getTime();
		} catch (Exception e) {
			TLog.w(LOG, "Exception:" + e.getMessage());
		}
		return timeInMs;
	}
	
	/**
	 * Converts Time in Milliseconds to a Time String in H:mm:ss format (GMT).
	 * 
	 * @param timeMs
	 * @return timeString
	 */
	public static String converTimeMsToString(long timeMs){

		DateFormat sdf = new SimpleDateFormat("H:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));				
		// Hours wrap at 24, e.g. 90000000 ms (25 h) formats as "1:00:00".
		return sdf.format(timeMs);
	}
	
	/**
	 * Adjust the text size of a TextView to fit in a given width
	 * 
	 * @param txtControl: TextView control to be adjusted the font size
	 * @param fitWidth: Width (in dp) the text has to fit in
	 * @param minSize: Initial font size, also the largest size used
	 */
	
	public static void fitTextView(Context context, TextView txtControl,
			int fitWidth, int minSize) {
		int realWidth = convertDipToPx(context, fitWidth);
		TextPaint textPaint = txtControl.getPaint();
		Rect textRect = new Rect();
		// The text must be a plain String for this cast.
		String szText = (String) txtControl.getText();
		int fontSize = minSize;
		txtControl.setTextSize(fontSize);
		textPaint.getTextBounds(szText, 0, szText.length(), textRect);
		float fTextWidth = textRect.width();
		// Scales the size proportionally, e.g. text 250 px wide at size 20 into 200 px gives 16.
		// It is kept within 10 and minSize and applied only when the text overflows.
		float newFontSize = fontSize * realWidth / fTextWidth;
		if (newFontSize < 10) {
			newFontSize = 10;
		} else if (newFontSize > minSize) {
			newFontSize = minSize;
		}

		if (fTextWidth >  realWidth) {
			txtControl.setTextSize(newFontSize);
		}
	}
}
