/*
 * Fetches artwork for UPnP items over HTTP and caches it in NavigationCache under its URL, wrapped
 * in a ContentProviderNavigation. The video and photo loaders choose the album-art URI or the
 * thumbnail URL, skip URLs already cached with a bitmap, and otherwise download on the calling
 * thread. loadImagePreview runs the same download in BitmapDownloader and reports the result to a
 * callback. getBitmapFromStream opens each URL twice: once to read only the image size, then to
 * decode at the sample size from calculateInSampleSize.
 */
package philips.myremote.simplyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.philips.upnp.UPnPAVObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import philips.myremote.callbacks.AsyncTaskCallback;
import philips.myremote.utils.TLog;

public class BitmapFunctionality {
	private static final String LOG = BitmapFunctionality.class.getSimpleName();
	
	public BitmapFunctionality(Context context){
	}
	    
	    public void loadVideoBitmap(UPnPAVObject obj, int position){
    	    String url = obj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM_ART_URI);
    	    if (url != null && !url.isEmpty()) {
    	    	if(!isBitmapExisted(url)) {
    	    		BitmapDownloaders(url);
    	    	}
    	    }
	    }
	    public void loadPhotoBitmap(UPnPAVObject obj, int position){
	    	String url=obj.getThumbnailURL();
    	    if (url != null && !url.isEmpty()) {
    	    	if(!isBitmapExisted(url)) {
    	    		BitmapDownloaders(url);
    	    	}
    	    }
	    }
	    
	    /**
	     * Blocking network I/O on the caller's thread; the size 0,0 makes calculateInSampleSize
	     * fall back to 80x80. A failed download leaves the cache empty, so a later call retries.
	     */
	    private void BitmapDownloaders(String url){
	    	ContentProviderNavigation instanceofCPN = new ContentProviderNavigation();
    		Bitmap bitmap = getBitmapFromStream(url,0,0);
	    	if (bitmap != null) {
	    		instanceofCPN.setBitmap(bitmap);
	    		NavigationCache.getInstance().put(url, instanceofCPN);
	    	}
      	}
	    
	    public void loadImagePreview(String imageUri, AsyncTaskCallback<Bitmap, String> bitmapCallBack, int reqwidth, int reqheight ) {
	    	if (imageUri != null) {
	    		BitmapDownloader image = new BitmapDownloader(bitmapCallBack, reqwidth, reqheight);
	    		image.execute(imageUri);
	    	}
	    }
	    
	    /**
	     * Any exception from the cache lookup counts as not found, which leads to a new download.
	     */
	    private boolean isBitmapExisted(String url){
			Bitmap bitmap = null;
			boolean found = false;
            try {
                            	ContentProviderNavigation instanceofCPN = NavigationCache.getInstance().get(url);
                            	if (instanceofCPN != null) {
                            		bitmap = instanceofCPN.getBitmap();
                            	}
                            	if (bitmap != null) {
                            		found = true;
                            	}
           } catch (Exception e) {
                            	TLog.e(LOG,"isBitmapExisted error = "+e.getMessage());
           }
			return found;
		}  
	    
	    /**
	     * On a cache miss it may ask ContentViewController.ctx to download bitmaps when
	     * ContentViewController.isFinished is set, but it still returns null, so callers must look
	     * again later.
	     */
	    public Bitmap loadBitmapFromCache(String url, int position) {
	    	if(url == null) return null;
	    	
	    	Bitmap bitmap = null;
	    	try {
	    		 ContentProviderNavigation instanceofCPN = NavigationCache.getInstance().get(url);
	    		 if (instanceofCPN != null) {
	    			 bitmap = instanceofCPN.getBitmap();
	          	 }
	    		 if( bitmap != null ) {
	    				return bitmap;
	    		 }
	    		 if(ContentViewController.isFinished){
	    			 ContentViewController.ctx.downloadBitmap();
	    		 }
	    	 } catch(Exception e){
	    		 TLog.e(LOG, "Exception in loadBitmapFromCache:"+e.getMessage());
	    	 }
	    	 return null;
	    }
	    
	/**
	 * The factor comes from the shorter side. For a 1920x1080 image with 0,0 requested (defaulting
	 * to 80x80), width exceeds height, so the result is round(1080/80) = round(13.5) = 14. Only
	 * when both sizes are zero does the 80 default apply.
	 */
	private static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
		if (reqWidth == 0 && reqHeight == 0) {
			reqWidth = 80;
			reqHeight = 80;
		}
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}
	
    /**
     * mUri must be non-null, because only MalformedURLException and IOException are caught. The
     * method returns null for a bad URL, an I/O error, or an undecodable image.
     */
    public static Bitmap getBitmapFromStream(String mUri, int reqwidth, int reqheight) {
    	WeakReference<Bitmap> tempbitmap = null;
    	Bitmap bitmap = null;
    	HttpURLConnection connection = null;
    	HttpURLConnection newConnection = null;
    	InputStream input = null;
			try {
				URL url;
				try {
					url = new URL(mUri.toString());
				} catch (MalformedURLException e) {
					TLog.e("GalleryAdapter", "MalformedURLException = " + e.getMessage());
					return null;
				}
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);

				connection.connect();


				Options options = new Options();
				// Fills outWidth and outHeight without allocating pixels; this first stream is
				// used up, which is why a second connection is opened below.
				options.inJustDecodeBounds = true;
				input = connection.getInputStream();
				BitmapFactory.decodeStream(input, null, options);
				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
					}
				int sample_size = calculateInSampleSize(options, reqwidth, reqheight);
				connection.disconnect();
				newConnection = (HttpURLConnection) url.openConnection();
				newConnection.setDoInput(true);

				newConnection.connect();
      
				Options newOptions = new Options();
				newOptions.inSampleSize = sample_size;
				newOptions.inJustDecodeBounds = false;
				input = newConnection.getInputStream();
				// tempbitmap is non-null once this line runs, but the method returns the strong
				// bitmap reference, which decodeStream sets to null if decoding fails.
				tempbitmap = new WeakReference<Bitmap>(bitmap = BitmapFactory.decodeStream(input, new Rect(), newOptions));
				if (input != null)
					try {
						input.close();
						newConnection.disconnect();
					} catch (IOException e) {
					}
			} catch (IOException e) {
				TLog.e("bitmap", "DLNA: http error  " + e.getMessage());
				if (input != null)
					try {
						input.close();
					} catch (IOException e2) {
					}
				if (connection != null)
					connection.disconnect();
				if (newConnection != null)
					newConnection.disconnect();
				return null;
			}
			if(tempbitmap == null)
				return null;
			return bitmap;
    }
	


	// Downloads a bitmap off the UI thread and hands it to the callback.
	public static class BitmapDownloader extends AsyncTask<String, Integer, Bitmap> {

		private final AsyncTaskCallback<Bitmap, String> callback;
		private final int width;
		private final int height;

		private String mUri;

		public BitmapDownloader(AsyncTaskCallback<Bitmap, String> bitmapCallBack,
				int reqwidth, int reqheight) {
			callback = bitmapCallBack;
			this.width = reqwidth;
			this.height = reqheight;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only the first URL passed to execute is used.
			mUri = urls[0];
			final Bitmap bitmap ;    	  
			bitmap = getBitmapFromStream(mUri, width, height);
			return bitmap;
		}

		// onPostExecute reports the result to the callback.
		@Override
		protected void onPostExecute(Bitmap b) {
			// onPostExecute runs on the UI thread; any failure shows up as a null bitmap and is
			// reported through onError with an exception that has an empty message.
			if (b != null) {
				callback.onSuccess(b, null);
			} else {
				callback.onError(new Exception(""));
			}
		}
	}

}
