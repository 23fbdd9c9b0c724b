/*
 * Fetches a bitmap for a device identifier from the shared ControlPointManager on a background
 * thread, then reports to the callback on the UI thread: onSuccess with the bitmap and identifier
 * when one came back, onError otherwise.
 */
package philips.myremote.tasks.playbackcontrollertasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import philips.myremote.callbacks.AsyncTaskCallback;
import philips.myremote.simplyshare.ControlPointManager;

public class GetBitmapTask extends AsyncTask<Void, Void, Bitmap> {
	private final AsyncTaskCallback<Bitmap, String> callback;
	private final String udn;

	public GetBitmapTask(final String UDN, final AsyncTaskCallback<Bitmap, String> bitmapCallback) {
		udn = UDN;
		callback = bitmapCallback;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap result = null;
		// A null identifier skips the lookup, so the result stays null and ends in onError.
		if(udn != null) {
			result =	ControlPointManager.getInstance().getBitmap(udn);
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Bitmap result) {
		if(result != null) {
			callback.onSuccess(result, udn);
		} else {
			callback.onError(new Exception(""));
		}
	}
}
