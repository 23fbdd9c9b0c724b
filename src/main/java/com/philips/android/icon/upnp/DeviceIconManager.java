package com.philips.android.icon.upnp;

import android.graphics.Bitmap;

import com.philips.android.icon.IconDownloadManager;
import com.philips.upnp.UPnPIcon;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks one small and one large icon URL per UPnP device, downloads them once through a shared
 * IconDownloadManager, and looks them up later by device UDN.
 */
public class DeviceIconManager {
	private static final String DLNA_MIMETYPE_PNG = "image/png";
	private static final String DLNA_MIMETYPE_JPEG = "image/jpeg";
	private static final int DLNA_SMALL_ICON_WIDTH = 48;
	private static final int DLNA_SMALL_ICON_HEIGHT = 48;
	private static final int DLNA_LARGE_ICON_WIDTH = 120;
	private static final int DLNA_LARGE_ICON_HEIGHT = 120;
	/**
	 * Width or height 0 acts as a wildcard in selectIconUrl, matching any icon size.
	 */
	private static final int DLNA_ICON_WIDTH_ANY = 0;
	private static final int DLNA_ICON_HEIGHT_ANY = 0;
	// Maximum icon download time (in milliseconds)
	private final int mMaxTime;
	// Known devices (only valid devices contained in the search result)
	private final Set<String> mDeviceUdnList = Collections.synchronizedSet(new HashSet<String>());
	// Map storage from UDN to Icon URLs
	private final DeviceToUrls mDeviceIconUrls = new DeviceToUrls();
	// Map from URL to Bitmap
	private final IconDownloadManager mIconDownloadManager;

	/**
	 * Constructor: Initialise the variables.
	 * 
	 * @param ThreadPoolSize
	 *            is the threadpool size
	 * @param MaxTime
	 *            is the max time allowed for the download tasks for EACH icon size.
	 */
	public DeviceIconManager(int ThreadPoolSize, int MaxTime) {
		mIconDownloadManager = new IconDownloadManager(ThreadPoolSize);
		// mMaxTime applies to each icon separately and is split into connect and read timeouts by
		// IconDownloadManager.
		mMaxTime = MaxTime;
	}

	/**
	 * Stops all the download tasks. Has to be called upon exiting the app to have a clean exit.
	 */
	public void stopDownloadTasks() {
		if (mIconDownloadManager != null)
			mIconDownloadManager.shutdownThreadPool();
	}

	/**
	 * Select an icon according to request size and MIME type. Returns the URL that fits the imposed requirements.
	 */
	private String selectIconUrl(UPnPIcon[] iconList, int prefWidth, int prefHeight, String prefMimeType) {
		// The first icon in list order that matches wins and null entries are skipped. Width and
		// height must match exactly unless the wildcard is asked for; MIME type compares
		// case-insensitively.
		for (UPnPIcon icon : iconList) {
			if (icon == null)
				continue;
			String url = icon.getUrl();
			String iconMimeType = icon.getMimeType();
			int iconWidth = icon.getWidth();
			int iconHeight = icon.getHeight();
			if ((iconWidth == prefWidth || prefWidth == DLNA_ICON_WIDTH_ANY) &&
			    (iconHeight == prefHeight || prefHeight == DLNA_ICON_HEIGHT_ANY) &&
			    iconMimeType.equalsIgnoreCase(prefMimeType)) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Select an icon URL according to DLNA guidelines using selectIconUrl().
	 */
	private String selectSmallIconUrl(UPnPIcon[] iconList) {
		String iconUrl;

		// Preference order: 48x48 PNG, 48x48 JPEG, then PNG of any size, then JPEG of any size.
		// Null when none matches.
		iconUrl = selectIconUrl(iconList, DLNA_SMALL_ICON_WIDTH, DLNA_SMALL_ICON_HEIGHT, DLNA_MIMETYPE_PNG);
		if (iconUrl == null)
			iconUrl = selectIconUrl(iconList, DLNA_SMALL_ICON_WIDTH, DLNA_SMALL_ICON_HEIGHT, DLNA_MIMETYPE_JPEG);
		if (iconUrl == null)
			iconUrl = selectIconUrl(iconList, DLNA_ICON_WIDTH_ANY, DLNA_ICON_HEIGHT_ANY, DLNA_MIMETYPE_PNG);
		if (iconUrl == null)
			iconUrl = selectIconUrl(iconList, DLNA_ICON_WIDTH_ANY, DLNA_ICON_HEIGHT_ANY, DLNA_MIMETYPE_JPEG);

		return iconUrl;
	}

	/**
	 * Select an icon URL according to DLNA guidelines using selectIconUrl().
	 */
	private String selectLargeIconUrl(UPnPIcon[] iconList) {
		String iconUrl;

		// Same order as the small icon but at 120x120. Without a 120x120 icon, the any-size
		// fallback can pick the same URL as the small icon.
		iconUrl = selectIconUrl(iconList, DLNA_LARGE_ICON_WIDTH, DLNA_LARGE_ICON_HEIGHT, DLNA_MIMETYPE_PNG);
		if (iconUrl == null)
			iconUrl = selectIconUrl(iconList, DLNA_LARGE_ICON_WIDTH, DLNA_LARGE_ICON_HEIGHT, DLNA_MIMETYPE_JPEG);
		if (iconUrl == null)
			iconUrl = selectIconUrl(iconList, DLNA_ICON_WIDTH_ANY, DLNA_ICON_HEIGHT_ANY, DLNA_MIMETYPE_PNG);
		if (iconUrl == null)
			iconUrl = selectIconUrl(iconList, DLNA_ICON_WIDTH_ANY, DLNA_ICON_HEIGHT_ANY, DLNA_MIMETYPE_JPEG);

		return iconUrl;
	}

	/**
	 * Adds a valid UPnP UDN to the icon download list, if the UDN is not yet in the list.
	 * 
	 * @param deviceUdn
	 *            a valid UPnP device.
	 * @param iconList
	 *            UPnP icon list of the UPnP device.
	 */
	public void downloadIcons(String deviceUdn, UPnPIcon[] iconList) {

		// Check if the udn and icon list are not NULL
		if (deviceUdn != null && iconList != null) {
			// We check if we're already with our pictures here
			synchronized (mDeviceUdnList) {
			if (mDeviceUdnList.contains(deviceUdn) == false) {
				// Add the UDN to the list of known devices, to not queue again
				// the same downloading item
				mDeviceUdnList.add(deviceUdn);

				// Add the URI to the icon download list (add to thread pool manager)
				String smallIconUrl = selectSmallIconUrl(iconList);
				// The UDN was recorded before any URL was chosen, so a device with no usable icon
				// still counts as known and is never retried.
				if (smallIconUrl != null) {
					mDeviceIconUrls.setSmallIconUrl(deviceUdn, smallIconUrl);
					mIconDownloadManager.queueIconUrl(smallIconUrl, mMaxTime);
				}

				String largeIconUrl = selectLargeIconUrl(iconList);
				if (largeIconUrl != null) {
					mDeviceIconUrls.setLargeIconUrl(deviceUdn, largeIconUrl);
					// When the large icon has the same URL as the small one, this queues nothing
					// and both sizes share one download.
					mIconDownloadManager.queueIconUrl(largeIconUrl, mMaxTime);
				}
			}
			}
		}
	}

	/**
	 * Returns TRUE if the device is known to the Icon Manager.
	 * 
	 * @param deviceUdn
	 *            a valid UPnP device UDN
	 * @return True (TRUE) when the device is known. False (FALSE) when the device is not known (not added to the icon download list).
	 */
	public Boolean isDeviceKnown(String deviceUdn) {
		// True even when no icon URL was selected for the device.
		Boolean performed = false;

		// Check if the device uid has been queued for download before
		if (mDeviceUdnList.contains(deviceUdn))
			performed = true;
		return performed;
	}

	/**
	 * This returns TRUE if the icon download task for this device is done. The icon download might have ended with valid or invalid icons. Returns False when the device (UDN) is not known or the download task is
	 * not finished yet.
	 * 
	 * @param deviceUdn
	 *            a valid UPnP device UDN
	 * @return True (TRUE) when corresponding icons are available, whether the download is successful or not. False (FALSE) when the device (UDN) is not known or the download task is not finished yet.
	 */
	public Boolean areIconsAvailable(String deviceUdn) {
		// A size with no selected URL counts as done, so a known device without usable icons
		// reports true at once.
		Boolean performed = false;

		// Check if the device uid has been queued for download before
		if (mDeviceUdnList.contains(deviceUdn)) {

			// Find out if the pictures are available
			String UrlSmall = mDeviceIconUrls.getSmallIconUrl(deviceUdn);
			String UrlLarge = mDeviceIconUrls.getLargeIconUrl(deviceUdn);

			// Looking for the device returns UDN so we need the corresponding
			// URL to find the downloaded picture
			// Ask the Icon Manager if the download has finished
			if (UrlSmall == null || mIconDownloadManager.isIconDownloadDone(UrlSmall) == true)
				if (UrlLarge == null || mIconDownloadManager.isIconDownloadDone(UrlLarge) == true)
					performed = true;
		}
		return performed;
	}

	/**
	 * This WAITS for a specific device to have icons and return them.
	 * <p>
	 * Returns IconResult class, see Javadoc. Contains the small and large icons. Any of the icons might be NULL if not available. When an UDN is not known, the returning IconResult class will be NULL.
	 * 
	 * @param deviceUdn
	 *            a valid UPnP device UDN
	 * 
	 * @return IconResult class containing the small and large icons. Small icon will be at address icons.smallIcon. Large icon will be at address icon.largeIcon. Any of the icons might be NULL if not available. When
	 *         an UDN is not known, the returning IconResult class will be NULL.
	 */
	public IconResult waitForIcons(String deviceUdn) {
		IconResult iconResult = null;

		// Check if the device uid has been queued for download before
		if (mDeviceUdnList.contains(deviceUdn)) {
			// Find out if the pictures are available
			String urlSmall = mDeviceIconUrls.getSmallIconUrl(deviceUdn);
			String urlLarge = mDeviceIconUrls.getLargeIconUrl(deviceUdn);

			// Blocks until each queued download finishes, so avoid calling this from the main
			// thread.
			try {
				// Looking for the device returns UDN so we need the corresponding URL 
				// to find the downloaded picture
				// Ask the Icon Manager if the download has finished
				Bitmap BitmapSmall = mIconDownloadManager.getIconWait(urlSmall);
				Bitmap BitmapLarge = mIconDownloadManager.getIconWait(urlLarge);

				// Return the result class, containing the two icons
				iconResult = new IconResult(BitmapSmall, BitmapLarge);
			} catch (NullPointerException e) {
			}
		}
		return iconResult;
	}

	/**
	 * This returns the Small icon of the device with the UDN.
	 * 
	 * @param deviceUdn
	 *            a valid UPnP device UDN
	 * @return Bitmap containing the icon. Is NULL when the icon is not available.
	 */
	public Bitmap getSmallIcon(String deviceUdn) {
		Bitmap bitmap = null;

		// Check if the device uid has been queued for download before
		if (mDeviceUdnList.contains(deviceUdn)) {
			// Looking for the device returns UDN so we need the corresponding URL 
			// to find the downloaded picture
			String Url = mDeviceIconUrls.getSmallIconUrl(deviceUdn);
			
			// With no small icon selected, Url is null; the download manager's map lookup throws
			// NullPointerException for it, caught here so null is returned.
			try {
				// Ask the Icon Manager if the download has finished
				bitmap = mIconDownloadManager.getIcon(Url);
			} catch (NullPointerException e) {}
		}
		return bitmap;
	}

	/**
	 * This returns the Large icon of the device with the UDN.
	 * 
	 * @param deviceUdn
	 *            a valid UPnP device UDN
	 * @return Bitmap containing the icon. Is NULL when the icon is not available.
	 */
	public Bitmap getLargeIcon(String deviceUdn) {
		Bitmap bitmap = null;

		// Check if the device uid has been queued for download before
		if (mDeviceUdnList.contains(deviceUdn)) {
			// Looking for the device returns UDN so we need the corresponding URL 
			// to find the downloaded picture
			String Url = mDeviceIconUrls.getLargeIconUrl(deviceUdn);
			
			// Same null-URL handling as getSmallIcon.
			try {
				// Ask the Icon Manager if the download has finished
				bitmap = mIconDownloadManager.getIcon(Url);
			} catch (NullPointerException e) {}
		}

		return bitmap;
	}

	/**
	 * Class for containing two URLs for later retrieval. Is used by DeviceIconManager to store the URLs (Small and Large icons).
	 */
	private class DeviceToUrls {
		private final Map<String, String> mSmallIconUrl;
		private final Map<String, String> mLargeIconUrl;

		/**
		 * Constructor.
		 */
		DeviceToUrls() {
			// Concurrent maps, so URLs can be written and read from different threads; setting a
			// UDN again replaces its earlier URL.
			mSmallIconUrl = new ConcurrentHashMap<String, String>();
			mLargeIconUrl = new ConcurrentHashMap<String, String>();
		}

		public void setSmallIconUrl(String deviceUdn, String Url) {
			mSmallIconUrl.put(deviceUdn, Url);
		}

		public String getSmallIconUrl(String deviceUdn) {
			return mSmallIconUrl.get(deviceUdn);
		}

		public void setLargeIconUrl(String deviceUdn, String Url) {
			mLargeIconUrl.put(deviceUdn, Url);
		}

		public String getLargeIconUrl(String deviceUdn) {
			return mLargeIconUrl.get(deviceUdn);
		}
	}

	/**
	 * Class for containing the result of downloaded icons. Is used by DeviceIconManager to store the icons (Small and Large icons).
	 */
	public class IconResult {
		public Bitmap smallIcon;
		public Bitmap largeIcon;

		/**
		 * Constructor: Store Small icon and large icon in a Bitmap class.
		 * 
		 * @param smallIcon
		 * @param largeIcon
		 */
		public IconResult(Bitmap smallIcon, Bitmap largeIcon) {
			this.smallIcon = smallIcon;
			this.largeIcon = largeIcon;
		}
	}

}
