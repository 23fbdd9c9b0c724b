/*
 * Downloads channel logos from a TV into per-device, per-list folders on disk and resumes an
 * interrupted run from a stored position. startDownload asks TVChannelListEx for the channel
 * lists, and onChannelListExReceived picks the terrestrial and satellite fingerprints from them.
 * TVFavoriteListEx then returns the channels of the current list to onTVFavoriteListExReceived,
 * and startLogoDownload, fetchLogo and saveIndexAndFetchNextTv request one TVChannelLogo at a
 * time, finishing terrestrial before satellite. The disk layout is channellogo/<jsid>/<type>/,
 * holding <preset>.png files plus index.txt and updateId.txt, each a 4-byte int.
 * getCachedChannelLogo reads the cached files back.
 */
package philips.myremote.tad;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import philips.myremote.MRAPreferences;
import philips.myremote.json.ChannelListEx;
import philips.myremote.json.TVChannelListEx;
import philips.myremote.json.TVChannelLogo;
import philips.myremote.json.TVFavoriteListEx;
import philips.myremote.json.TVFavoriteListEx.ChannelFingerPrint;
import philips.myremote.services.MRADevice;
import philips.myremote.tad.ChannelItem.ItemType;
import philips.myremote.utils.TLog;

public class TVChannelCaching implements TVChannelLogo.TVChannelLogoCallback,
		TVFavoriteListEx.onTVChannelListUpdateCallBack,
		TVChannelListEx.TVChannelListExCallback {

	/**
	 * Matched case-insensitively against channel list names in onChannelListExReceived; entry 0
	 * yields the terrestrial fingerprint, entry 1 the satellite one.
	 */
	private final String[] PRE_STRINGS = { "All TV channels",
			"All satellite channels" };
	private final MRADevice m_selectedDevice;

	private TVChannelListEx m_getChannelList;

	private TVFavoriteListEx m_getFavouriteChannelList;

	SharedPreferences m_lastLogoDownloadedTv;
	private String m_watchTVFingerPrint;
	private String m_watchSatFingerPrint;
	/**
	 * Position in m_currentChannelFingerPrintList of the next logo to request; writeIndex persists
	 * it after each step so a later run resumes from the same entry.
	 */
	private int m_index = 0;
	/**
	 * Guards startDownload against starting a second run; cleared when the satellite list
	 * finishes, on a channel-list error, by stopDownload, or when a stored update id changes.
	 */
	private boolean m_isDownloadStarted = false;
	private boolean m_stopDownload = false;
	/**
	 * Bumped for every new run; fetchLogo captures it so callbacks belonging to an earlier run are
	 * dropped instead of advancing the current index.
	 */
	private int m_generation = 0;
	private ArrayList<ChannelFingerPrint> m_currentChannelFingerPrintList;
	private ChannelItem.ItemType m_currentItemType = ChannelItem.ItemType.WATCH_TV;
	private static final String LOG = TVChannelCaching.class.getSimpleName();

	/**
	 * Upper bound used by deletelogoFolder on the number of per-TV folders kept under channellogo.
	 */
	static final int MAX_TV_TO_STORE = 2;

	TVChannelCaching(MRADevice device) {
		m_selectedDevice = device;
	}

	public void startDownload(ItemType type, int tvUpdateId, int satUpdateId) {
		TLog.i(LOG, "Request to download logo of type: " + type);
		if (m_selectedDevice != null) {
			// readUpdateId yields 0 when no file exists, so a changed id (say stored 5, now 6)
			// wipes that type's folder, index.txt included, and the next readIndex returns 0 so
			// logos are fetched again from the first channel.
			if (tvUpdateId != readUpdateId(ItemType.WATCH_TV)) {
				deleteLogos(m_selectedDevice.getJSId(),
						ItemType.WATCH_TV.toString());
				m_isDownloadStarted = false;
				// writeUpdateId recreates the folder just deleted before writing, since
				// FileOutputStream needs the parent directory to exist.
				writeUpdateId(ItemType.WATCH_TV, tvUpdateId);
			}
			if (satUpdateId != readUpdateId(ItemType.WATCH_SATELLITE)) {
				deleteLogos(m_selectedDevice.getJSId(),
						ItemType.WATCH_SATELLITE.toString());
				m_isDownloadStarted = false;
				writeUpdateId(ItemType.WATCH_SATELLITE, satUpdateId);
			}

			if (!m_isDownloadStarted) {
				m_stopDownload = false;
				TLog.i(LOG, "Logo download started for device: "
								+ m_selectedDevice);
				this.m_currentItemType = type;
				m_isDownloadStarted = true;
				// Callbacks still in flight from the previous run now carry a stale generation and
				// are ignored.
				m_generation++;
				m_getChannelList = new TVChannelListEx(m_selectedDevice, this);
				m_getChannelList.getAsync();
			}
		}
	}

	public boolean isDownloadStarted() {
		return m_isDownloadStarted;
	}

	/**
	 * Requests favourites for the fingerprint that matches m_currentItemType; when that
	 * fingerprint is null no request is sent, yet the started flag is set either way.
	 */
	private void getFavouriteChannelList() {
		if ((m_currentItemType == ChannelItem.ItemType.WATCH_TV)
				&& (m_watchTVFingerPrint != null)) {
			m_getFavouriteChannelList.getAsync(m_watchTVFingerPrint);
		} else if ((m_currentItemType == ChannelItem.ItemType.WATCH_SATELLITE)
				&& (m_watchSatFingerPrint != null)) {
			m_getFavouriteChannelList.getAsync(m_watchSatFingerPrint);
		}
		m_isDownloadStarted = true;
	}

	/**
	 * Chooses from the persisted index whether to begin, resume or finish a list: 0 creates the
	 * folders and starts at the first entry, an index below the list size resumes there, anything
	 * else marks the list done. Example: a stored 3 with a 3-entry TV list goes straight to
	 * requesting the satellite favourites.
	 */
	private void startLogoDownload(ChannelItem.ItemType type) {

		if (m_selectedDevice != null) {

			m_index = readIndex(type);
			// readIndex returns 0 only when no index file exists yet for this type, and the
			// folders must be created first.
			if (m_index == 0) {
				boolean isSuccess = createLogoFolder(type);

				if (isSuccess) {
					if (type == ChannelItem.ItemType.WATCH_TV) {
						fetchLogo(type, m_watchTVFingerPrint);
					} else if (type == ChannelItem.ItemType.WATCH_SATELLITE) {
						fetchLogo(type, m_watchSatFingerPrint);
					}

				}
			} else if (m_index < m_currentChannelFingerPrintList.size()) {
				if (type == ChannelItem.ItemType.WATCH_TV) {
					fetchLogo(type, m_watchTVFingerPrint);
				} else if (type == ChannelItem.ItemType.WATCH_SATELLITE) {
					fetchLogo(type, m_watchSatFingerPrint);
				}
			} else {
				if (type.equals(ChannelItem.ItemType.WATCH_TV)) {
					TLog.i(LOG, "Logo Downloading completed for watch TV");
					
					// Terrestrial is always handled before satellite; the satellite favourites
					// reply re-enters startLogoDownload with the new type.
					m_currentItemType = ItemType.WATCH_SATELLITE;
					m_getFavouriteChannelList.getAsync(m_watchSatFingerPrint);
				} else {
					
					TLog.i(LOG, "Logo Downloading completed");
					m_isDownloadStarted = false;
				}
			}
		} else {
			TLog.w(LOG, "selected device is null");
		}
	}

	/**
	 * Creates root, device and type folders in that order; only the last mkdir result is returned,
	 * and it is false when an outer folder could not be made.
	 */
	private boolean createLogoFolder(ItemType type) {

		TLog.i(LOG, "Channel list not empty, fetching channels of type: "
				+ type);

		File channelDir = new File(MRAPreferences.getAppDataPath() + "/"
				+ "channellogo/");
		if (!channelDir.exists()) {
			channelDir.mkdir();
			TLog.i(LOG, "/channellogo/" + " directory created");
		}
		File tvDir = new File(MRAPreferences.getAppDataPath() + "/"
				+ "channellogo/" + m_selectedDevice.getJSId() + "/");
		if (!tvDir.exists()) {
			// Pruning runs before setLastTADTv, so it compares against the previously used TV.
			// Example: folders A and B exist and A was last used; device C arrives, B is removed
			// and C becomes last used, leaving A and C.
			deletelogoFolder();
			MRAPreferences.setLastTADTv(m_selectedDevice.getJSId());
			tvDir.mkdir();
			TLog.i(LOG, "tv with jointspaceid as name "
					+ " directory created");
		}
		File channelListDir = new File(MRAPreferences.getAppDataPath() + "/"
				+ "channellogo/" + m_selectedDevice.getJSId() + "/" + type
				+ "/");
		if (!channelListDir.exists()) {
			return channelListDir.mkdir();
		}
		return true;
	}

	/**
	 * Requests the logo at m_index and post-increments it, so m_index points at the next entry. A
	 * logo already on disk is skipped by calling onTVChannelLogoError directly, which advances
	 * synchronously through saveIndexAndFetchNextTv back into this method. A null channel id ends
	 * the chain, since no request or callback follows.
	 */
	private void fetchLogo(ChannelItem.ItemType type, String fingerPrint) {
		if (m_currentChannelFingerPrintList != null
				&& m_index < m_currentChannelFingerPrintList.size()) {
			ChannelFingerPrint logoFingerprint = m_currentChannelFingerPrintList
					.get(m_index);
			final int generation = m_generation;
			TVChannelLogo channelLogo = new TVChannelLogo(m_selectedDevice,
					new TVChannelLogo.TVChannelLogoCallback() {
						@Override
						public void onTVChannelLogoError(int index, ItemType type) {
							// The captured generation differs from m_generation only when
							// startDownload began a newer run after this request was sent.
							if (generation == m_generation) {
								TVChannelCaching.this.onTVChannelLogoError(index, type);
							}
						}

						@Override
						public void onTVChannelLogoReceived(int index, String id,
								String path, ItemType type) {
							if (generation == m_generation) {
								TVChannelCaching.this.onTVChannelLogoReceived(index, id,
										path, type);
							}
						}
					});
			String channelId = logoFingerprint.fingerPrint;
			if (channelId != null) {
				// Files are named after the preset, the same key getCachedChannelLogo looks up.
				String fileName = (MRAPreferences.getAppDataPath()
						+ "/channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + logoFingerprint.preset + ".png");
				final File logoFile = new File(fileName);

				if (!logoFile.exists()) {
					channelLogo.getAsync(m_index++, channelId, fileName, type,
							fingerPrint);
				} else {
					m_index++;
					onTVChannelLogoError(m_index, type);
				}
			} else {
				TLog.w(LOG, "channelid for the given channel preset is null");
			}
		}

	}

	/**
	 * Looks up channellogo/<jsid>/<type>/<preset>.png for the given device; returns null when the
	 * file is missing or cannot be decoded into a Drawable.
	 */
	public Drawable getCachedChannelLogo(MRADevice dev, String channelPreset,
			ItemType channelListType) {

		Drawable drawable = null;

		String requiredFile = (MRAPreferences.getAppDataPath() + "/"
				+ "channellogo/" + dev.getJSId() + "/" + channelListType + "/"
				+ channelPreset + ".png");
		File file = new File(requiredFile);

		if (file.exists()) {
			TLog.i(LOG, "Channel logo found: dev: " + dev.getFriendlyName()
							+ " preset " + channelPreset + " listType: ");
			drawable = Drawable.createFromPath(requiredFile);

		} else {
			TLog.w(LOG, "channel logo fetch failed");
		}

		return drawable;
	}

	// When the stored TV limit is reached, removes the logos of the TV other
	// than the last one used.
	private boolean deletelogoFolder() {
		File file = new File(MRAPreferences.getAppDataPath()
				+ "/channellogo/");
		// Only the first two listed entries are compared with the last-used TV id; the one that
		// does not match is deleted, and if neither matches nothing is removed. The method returns
		// false in every case.
		if (file.exists() && file.listFiles().length >= MAX_TV_TO_STORE) {
			String jsid = MRAPreferences.getLastTADTv();

			File[] files = file.listFiles();

			if (files[0].getName().equals(jsid)) {
				clearAllLogos(files[1].getName());
			} else if (files[1].getName().equals(jsid)) {
				clearAllLogos(files[0].getName());
			} else {
				TLog.w(LOG, "Failed to delete one of the logo folders");
			}

		}
		return false;

	}

	/**
	 * Works from m_index: while it is below the list size, the index is persisted and the next
	 * logo fetched; when equal, the list is done. Example with 3 TV entries: after the third
	 * request m_index is 3, so 3 is stored, m_index resets to 0 and the satellite favourites are
	 * requested.
	 */
	private void saveIndexAndFetchNextTv(int index, ChannelItem.ItemType type) {
		if (!m_stopDownload) {

			if (type.equals(ChannelItem.ItemType.WATCH_TV)) {

				if (m_index < m_currentChannelFingerPrintList.size()) {
					writeIndex(type);
					fetchLogo(type, m_watchTVFingerPrint);
				} else if (m_index == m_currentChannelFingerPrintList.size()) {
					writeIndex(type);
					// Reset so the satellite list starts from its own first entry;
					// startLogoDownload then reloads the satellite index from disk.
					m_index = 0;
					m_currentItemType = ItemType.WATCH_SATELLITE;
					m_getFavouriteChannelList.getAsync(m_watchSatFingerPrint);
				}
			}

			else if (type.equals(ChannelItem.ItemType.WATCH_SATELLITE)) {

				if (m_index < m_currentChannelFingerPrintList.size()) {
					writeIndex(type);
					fetchLogo(type, m_watchSatFingerPrint);
				} else if (m_index == m_currentChannelFingerPrintList.size()) {
					writeIndex(type);
					m_isDownloadStarted = false;
					// Setting the stop flag routes any late callback to the branch below instead
					// of issuing more requests.
					m_stopDownload = true;
				}
			} else {
				TLog.w(LOG, "error while downloading channel logo");
			}
		} else {
			// After stopDownload, each late callback still advances and persists the index for its
			// type.
			m_index++;
			writeIndex(type);
		}
	}

	private void clearAllLogos(String name) {
		File clearLogofile = new File(MRAPreferences.getAppDataPath()
				+ "/channellogo/" + name);
		if (clearLogofile.exists()) {
			if (deleteFolder(clearLogofile)) {
				TLog.i(LOG, "Deleted logos of tv :" + name);
			} else {
				TLog.i(LOG,
						"Error deleting logo folder for  :"
								+ name);
			}
		}
	}

	/**
	 * The path is built from the selected device's id; tvID appears only in the log messages.
	 */
	private void deleteLogos(String tvID, String type) {
		File clearLogofile = new File(MRAPreferences.getAppDataPath()
				+ "/channellogo/" + m_selectedDevice.getJSId() + "/" + type);
		if (clearLogofile.exists()) {
			if (deleteFolder(clearLogofile)) {
				TLog.i(LOG, "Deleted " + type + " of tv :" + tvID);
			} else {
				TLog.i(LOG,
						"Error deleting " + type + " folder for  :"
								+ tvID);
			}
		}
	}

	/**
	 * Deletes children depth-first, because File.delete fails on a non-empty directory; the result
	 * reflects only the folder itself.
	 */
	private boolean deleteFolder(File folder) {
		if (folder.isDirectory()) {
			for (File file : folder.listFiles()) {
				deleteFolder(file);
			}
		}

		return folder.delete();

	}

	@Override
	public void onTVChannelLogoError(int index, ItemType type) {
		saveIndexAndFetchNextTv(index, type);

	}

	@Override
	public void onTVChannelLogoReceived(int index, String id, String path,
			ItemType type) {
		saveIndexAndFetchNextTv(index, type);
	}

	/**
	 * Returns 0 when the file is missing, is not exactly 4 bytes long or cannot be read, so to
	 * startDownload these cases look the same as a stored 0.
	 */
	private int readUpdateId(ItemType type) {
		int updateId = 0;
		String fileName = null;
		BufferedInputStream buf;
		try {
			if (type.equals(ItemType.WATCH_TV)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "updateId.txt");
			} else if (type.equals(ItemType.WATCH_SATELLITE)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "updateId.txt");
			}
			File file = new File(fileName);
			if (!file.exists()) {
				return updateId;
			} else {
				byte[] data = new byte[(int) file.length()];
				buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(data, 0, data.length);
				buf.close();
				if (data.length == 4) {
					// stored by writeUpdateId as a 4-byte big-endian int
					updateId = ByteBuffer.wrap(data).getInt();
				}
			}
		} catch (Exception e) {
			TLog.w(LOG, "Exception reading index from file");
		}
		return updateId;
	}

	/**
	 * Stores the id as the 4 big-endian bytes ByteBuffer produces, the form readUpdateId decodes.
	 */
	private void writeUpdateId(ItemType type, int updateid) {
		OutputStream output;
		String fileName = null;
		File file;
		createLogoFolder(type);
		try {
			if (type.equals(ItemType.WATCH_TV)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "updateId.txt");
			} else if (type.equals(ItemType.WATCH_SATELLITE)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "updateId.txt");
			}
			file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
			output = new FileOutputStream(fileName);
			ByteBuffer b = ByteBuffer.allocate(4);
			b.putInt(updateid);
			byte[] result = b.array();
			output.write(result);
			output.close();

		} catch (Exception e) {
			TLog.w(LOG, "Exception writing index to file");
		}
	}

	/**
	 * Same 4-byte format as readUpdateId; a missing, wrongly sized or unreadable index.txt yields
	 * 0, which startLogoDownload treats as a fresh start.
	 */
	private int readIndex(ItemType type) {
		int index = 0;
		String fileName = null;
		BufferedInputStream buf;
		try {
			if (type.equals(ItemType.WATCH_TV)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "index.txt");
			} else if (type.equals(ItemType.WATCH_SATELLITE)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "index.txt");
			}
			File file = new File(fileName);
			if (!file.exists()) {
				return index;
			} else {
				byte[] data = new byte[(int) file.length()];
				buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(data, 0, data.length);
				buf.close();
				if (data.length == 4) {
					// stored by writeIndex as a 4-byte big-endian int
					index = ByteBuffer.wrap(data).getInt();
				}
			}
		} catch (Exception e) {
			TLog.w(LOG, "Exception reading index from file");
		}
		return index;
	}

	/**
	 * Persists the current m_index and writes into the type folder without creating it.
	 */
	private void writeIndex(ItemType type) {
		OutputStream output;
		String fileName = null;
		File file;
		try {
			if (type.equals(ItemType.WATCH_TV)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "index.txt");
			} else if (type.equals(ItemType.WATCH_SATELLITE)) {
				fileName = (MRAPreferences.getAppDataPath() + "/"
						+ "channellogo/" + m_selectedDevice.getJSId() + "/"
						+ type + "/" + "index.txt");
			}
			file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
			output = new FileOutputStream(fileName);
			ByteBuffer b = ByteBuffer.allocate(4);
			b.putInt(m_index);
			byte[] result = b.array();
			output.write(result);
			output.close();

		} catch (Exception e) {
			TLog.w(LOG, "Exception writing index to file");
		}
	}

	/**
	 * When a name occurs more than once the last matching entry wins; a fingerprint from an
	 * earlier reply is kept when its name is absent.
	 */
	@Override
	public void onChannelListExReceived(ArrayList<ChannelListEx> list) {
		TLog.d(LOG, "onChannelListExReceived");

		String fingerprint = null;
		for (int i = 0; i < list.size(); i++) {
			ChannelListEx item = list.get(i);

			if (item.m_name.equalsIgnoreCase(PRE_STRINGS[0])) {
				m_watchTVFingerPrint = item.m_fingerprint;
			}
			if (item.m_name.equalsIgnoreCase(PRE_STRINGS[1])) {
				m_watchSatFingerPrint = item.m_fingerprint;
			}
		}

		TLog.d(LOG, " Fingerprint Found :" + fingerprint);
		// A new favourites fetcher is made per channel-list reply; its results arrive in
		// onTVFavoriteListExReceived.
		m_getFavouriteChannelList = new TVFavoriteListEx(m_selectedDevice, this);
		getFavouriteChannelList();
	}

	/**
	 * Nothing is reset here, so m_isDownloadStarted stays true and startDownload starts no new run
	 * unless an update id changes.
	 */
	@Override
	public void onTVFavoriteListExError(int err) {

	}

	/**
	 * Leaves m_generation unchanged, so requests already sent still report back and are handled by
	 * the stopped branch of saveIndexAndFetchNextTv.
	 */
	public void stopDownload() {
		m_stopDownload = true;
		m_isDownloadStarted = false;
	}

	@Override
	public void onChannelListExError(int err) {
		// Clearing the flag lets the next startDownload retry from the channel list.
		m_isDownloadStarted = false;
		TLog.w(LOG, "Channel List Fetch error");
	}

	/**
	 * The received list replaces the previous one and becomes the list that m_index points into.
	 */
	@Override
	public void onTVFavoriteListExReceived(
			ArrayList<ChannelFingerPrint> channelList) {
		m_currentChannelFingerPrintList = channelList;
		startLogoDownload(m_currentItemType);

	}
}
