/*
 * Keeps a local SQLite table of devices keyed by jsid, storing each device's network SSID, wake-up
 * id, names, version, model name, selection and detection times and two use dates. DbHelper opens
 * the database file, and on create or open it puts the handle into the static m_Db and runs a
 * CREATE TABLE IF NOT EXISTS; onUpgrade adds columns for older schema versions. The constructor
 * may back up the file, then opens a writable database through the helper, and every other method
 * works through m_Db, which all instances share. Writes are keyed by jsid, single-value reads
 * return one column of the matching row, and the wake-up list is filtered by the current SSID.
 * Failures are logged rather than thrown, and methods return FAILURE, null or 0 instead.
 */
package philips.myremote.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import philips.myremote.MRAPreferences;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;

public class DataManagerService {

	private static final String LOG = DataManagerService.class.getSimpleName();
	/**
	 * Used both as the SQLite file name given to the helper and as the file name of the copy
	 * written by backup().
	 */
	private static final String DB_NAME = "com.philips.myremoteapp.device.db";

	/**
	 * Passed to the helper, which calls onUpgrade when the stored version is lower; onUpgrade
	 * handles only the pairs 1 to 2, 2 to 3 and 1 to 3.
	 */
	private static final int DB_VERSION = 3;
	// when 1, the database file is copied to external storage on construction
	private static int BACKUP = 0;

	/**
	 * Return codes for the int methods: 0 for success and 1 for failure, so callers compare
	 * against these values rather than treating the result as a boolean.
	 */
	private final int SUCCESS = 0;

	private final int FAILURE = 1;
	
	private final Context m_context;

	private final DbHelper m_databaseHelper;

	/**
	 * Static, so every instance and getDatabaseObject() share one handle; each construction and
	 * each helper callback overwrites it, and close() on any instance closes it for all.
	 */
	private static SQLiteDatabase m_Db;

	private final String MRA_DEVICE_LIST_TABLE = "mra_device_list_table";

	/**
	 * Primary key column; every lookup, update and delete in this class matches rows on it.
	 */
	private final String JSID = "jsid";
	private final String DMSID = "dmsid";
	private final String UUID = "uuid";
	/**
	 * A NULL here means the device has no wake-up id; getWakeUpList skips such rows and
	 * clearWakeUpDevice sets it back to NULL.
	 */
	private final String MAC_ADDRESS = "mac_Address";
	/**
	 * Filled from Utils.getSSID at write time, so getWakeUpList returns only devices last written
	 * while on the same network.
	 */
	private final String SSID = "ssid";
	private final String DEVICE_NAME = "device_name";
	private final String DISPLAY_NAME = "display_name";
	private final String DEVICE_VERSION = "device_version";
	private final String DEVICE_MODEL_NAME = "device_model_name";
	/**
	 * Holds milliseconds from Date.getTime(), written by updateSelectedTime; getLastSelectedDevice
	 * picks the row with the largest value.
	 */
	private final String LAST_SELECTED_TIME = "last_selected_time";
	private final String LAST_DETECTED_TIME = "last_detected_time";
	private final String SELECTED_COUNT = "selected_count";
	/**
	 * The two date columns are stored as TEXT and are absent from version 1 databases until
	 * onUpgrade adds them.
	 */
	private final String FIRST_USE_DATE = "first_use_date";
	private final String BILLED_USE_DATE = "billed_use_date";
	
	

	/**
	 * Opens the database file and keeps the shared handle and the table in place whenever the file
	 * is created or opened.
	 */
	public class DbHelper extends SQLiteOpenHelper {
		public DbHelper(final Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onOpen(final SQLiteDatabase db) {
			// The handle is stored before the create call because createMRADeviceListTable runs on
			// the static m_Db, not on the db parameter; onOpen also runs after onCreate and
			// onUpgrade, and the IF NOT EXISTS makes the repeat harmless.
			DataManagerService.m_Db = db;
			createMRADeviceListTable();
			super.onOpen(db);

		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			DataManagerService.m_Db = db;
			createMRADeviceListTable();
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			// Each branch adds only the columns the old version lacks; for example, a version 1
			// database opened with version 3 takes the last branch and gains the two date columns
			// and the model name column in one pass.
			if (oldVersion == 1 && newVersion == 2) {
				final String add_FIRST_DATE = "ALTER TABLE " + MRA_DEVICE_LIST_TABLE
						+ " ADD COLUMN " + FIRST_USE_DATE + " TEXT";
				db.execSQL(add_FIRST_DATE);
				final String add_BILLED_DATE = "ALTER TABLE " + MRA_DEVICE_LIST_TABLE
						+ " ADD COLUMN " + BILLED_USE_DATE + " TEXT";
				db.execSQL(add_BILLED_DATE);
				
				
			} else if (oldVersion == 2 && newVersion == 3) {
				final String add_DEVICE_MODEL_NAME = "ALTER TABLE " + MRA_DEVICE_LIST_TABLE
						+ " ADD COLUMN " + DEVICE_MODEL_NAME + " TEXT";
				db.execSQL(add_DEVICE_MODEL_NAME);
			}
			else if (oldVersion == 1 && newVersion == 3) {
				final String add_FIRST_DATE = "ALTER TABLE " + MRA_DEVICE_LIST_TABLE
						+ " ADD COLUMN " + FIRST_USE_DATE + " TEXT";
				db.execSQL(add_FIRST_DATE);
				final String add_BILLED_DATE = "ALTER TABLE " + MRA_DEVICE_LIST_TABLE
						+ " ADD COLUMN " + BILLED_USE_DATE + " TEXT";
				db.execSQL(add_BILLED_DATE);
				final String add_DEVICE_MODEL_NAME = "ALTER TABLE " + MRA_DEVICE_LIST_TABLE
						+ " ADD COLUMN " + DEVICE_MODEL_NAME + " TEXT";
				db.execSQL(add_DEVICE_MODEL_NAME);
			}
			

		}

	}

	/*
	 * constructor
	 */
	public DataManagerService(final Context context) {
		super();
		// A failed backup is only logged, so construction and database opening still go ahead.
		if (BACKUP == 1) {
			try {
				backup(context);
			} catch (final IOException e) {
				TLog.e(DataManagerService.LOG,
						"Can't Backup Error :" + e.getMessage());

			}
		}
		m_databaseHelper = new DbHelper(context);
		// getWritableDatabase runs onCreate or onUpgrade and then onOpen, which already set m_Db;
		// this assignment stores the same handle again.
		m_Db = m_databaseHelper.getWritableDatabase();
		m_context = context;
	}

	/**
	 * Copies the database file byte for byte to the root of external storage under DB_NAME,
	 * overwriting any earlier copy; when the database file does not exist yet, the FileInputStream
	 * throws an IOException, which the constructor logs.
	 */
	private void backup(final Context context) throws IOException {
		final ContextWrapper cw = new ContextWrapper(context);
		final File currentDB = cw.getDatabasePath(DB_NAME);

		final File sd = Environment.getExternalStorageDirectory();
		final String path = sd.getPath() + "/" + DB_NAME;
		final File backupDB = new File(path);

		final FileInputStream fis = new FileInputStream(currentDB);
		final FileOutputStream fos = new FileOutputStream(backupDB);

		final FileChannel src = fis.getChannel();
		final FileChannel dst = fos.getChannel();
		// Copies src.size() bytes into the destination starting at its position 0, which is the
		// whole file.
		dst.transferFrom(src, 0, src.size());
		if (fis != null) {
			fis.close();
		}
		if (fos != null) {
			fos.close();
		}

		if (src != null) {
			src.close();
		}

		if (dst != null) {
			dst.close();
		}

	}

	/**
	 * The statement already lists every column of version 3, so a fresh install gets the full
	 * schema without going through onUpgrade.
	 */
	public int createMRADeviceListTable() {
		// Becomes SUCCESS once the table is made, including when it already exists.
		int rc = FAILURE;
		// SQLite does not enforce the CHAR(20) lengths, and LONG gets numeric affinity, so
		// millisecond times are stored as integers and read back with getLong.
		final String createMRADeviceListTableQuery = "CREATE TABLE IF NOT EXISTS "
				+ MRA_DEVICE_LIST_TABLE
				+ "("
				+ JSID
				+ " CHAR(20) PRIMARY KEY, "
				+ DMSID
				+ " CHAR(20), "
				+ UUID
				+ " CHAR(20),"
				+ MAC_ADDRESS
				+ " TEXT,"
				+ SSID
				+ " CHAR(20),"
				+ DEVICE_NAME
				+ " VARCHAR,"
				+ DISPLAY_NAME
				+ " TEXT,"
				+ DEVICE_VERSION
				+ " VARCHAR,"
				+ LAST_SELECTED_TIME
				+ " LONG,"
				+ LAST_DETECTED_TIME
				+ " LONG,"
				+ SELECTED_COUNT
				+ " INTEGER,"
				+ FIRST_USE_DATE
				+ " TEXT," 
				+ BILLED_USE_DATE
				+" TEXT,"
				+DEVICE_MODEL_NAME
				+" TEXT );";

		try {
			m_Db.execSQL(createMRADeviceListTableQuery);
			TLog.i(LOG, "MRA DEVICE LIST table created");
			rc = SUCCESS;
		} catch (final SQLException e) {
			TLog.w(LOG,
					"MRA DEVICE LIST table creation failed:" + e.getMessage());
		}

		return rc;
	}

	/**
	 * Insert-or-update keyed by jsid, so calling it again for a known device refreshes its row
	 * instead of failing on the primary key; both paths write UUID as an empty string and reset
	 * SELECTED_COUNT to 0.
	 */
	public int insertDeviceIntoDeviceList(final MRADevice device) {
		int rc = FAILURE;

		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db,
					new String[] { JSID },
					JSID + "=?", new String[] { String.valueOf(device.getJSId()) }, null, null,
					null);
			try {

			// A count of 0 means no row has this jsid, so a full row is inserted; otherwise every
			// column except JSID is updated.
			if (cursor.getCount() == 0) {
				TLog.i(LOG,
						"Inserting New Device  to DB: "
								+ device.getFriendlyName());
				final ContentValues cValues = new ContentValues();

				cValues.put(JSID, device.getJSId());
				cValues.put(DMSID, device.getDMSId());
				cValues.put(UUID, "");
				// A null or empty wake-up id is stored as NULL so the device stays out of
				// getWakeUpList.
				if (null != device.getWakeUpDeviceId() && device.getWakeUpDeviceId().length() > 0) {
					cValues.put(MAC_ADDRESS, device.getWakeUpDeviceId());
				} else {
					cValues.putNull(MAC_ADDRESS);
				}

				cValues.put(SSID, Utils.getSSID(m_context));
				// When the friendly name equals either of these two fixed strings, DEVICE_NAME is
				// not written, so a new row keeps NULL and an existing row keeps its stored name;
				// a null friendly name throws here and the outer catch leaves the result at
				// FAILURE.
				if(!device.getFriendlyName().equals("Philips TV") && !device.getFriendlyName().equals("Unknown"))
				{
				cValues.put(DEVICE_NAME, device.getFriendlyName());
				}
				if (null != device.getDisplayName() && device.getDisplayName().length() > 0) {
					cValues.put(DISPLAY_NAME, device.getDisplayName());
				} else {
					cValues.putNull(DISPLAY_NAME);
				}
				cValues.put(DEVICE_VERSION, device.getModelDescription());
				cValues.put(DEVICE_MODEL_NAME, device.getJSModelName());
				cValues.put(LAST_DETECTED_TIME, device.getTimeStamp());
				cValues.put(LAST_SELECTED_TIME,
						device.getLastSelectedTime());
				cValues.put(SELECTED_COUNT, 0);
				cValues.put(FIRST_USE_DATE, device.getFirstLoggedDate());
				cValues.put(BILLED_USE_DATE, device.getBilledLoggedDate());

				// insert returns -1 on error and otherwise the new row id, so any non-negative id
				// counts as success.
				final long rowId = m_Db.insert(MRA_DEVICE_LIST_TABLE,
						null, cValues);
				if (-1 < rowId) {
					rc = SUCCESS;

				} else {
					rc = FAILURE;
				}
				TLog.i(LOG, "Device details insered to db: " + rc);
			} else {

				final ContentValues cValues = new ContentValues();

				cValues.put(DMSID, device.getDMSId());
				cValues.put(UUID, "");
				if (null != device.getWakeUpDeviceId() && device.getWakeUpDeviceId().length() > 0) {
					cValues.put(MAC_ADDRESS, device.getWakeUpDeviceId());
				} else {
					cValues.putNull(MAC_ADDRESS);
				}

				cValues.put(SSID, Utils.getSSID(m_context));
				// Same filter as on insert, so an update with one of the two fixed names never
				// overwrites a name already stored.
				if(!device.getFriendlyName().equals("Philips TV") && !device.getFriendlyName().equals("Unknown"))
				{
				cValues.put(DEVICE_NAME, device.getFriendlyName());
				}
				if (null != device.getDisplayName() && device.getDisplayName().length() > 0) {
					cValues.put(DISPLAY_NAME, device.getDisplayName());
				} else {
					cValues.putNull(DISPLAY_NAME);
				}

				cValues.put(DEVICE_VERSION, device.getModelDescription());
				cValues.put(DEVICE_MODEL_NAME, device.getJSModelName());
				cValues.put(LAST_DETECTED_TIME, device.getTimeStamp());
				cValues.put(LAST_SELECTED_TIME,
						device.getLastSelectedTime());
				cValues.put(SELECTED_COUNT, 0);
				cValues.put(FIRST_USE_DATE, device.getFirstLoggedDate());
				cValues.put(BILLED_USE_DATE, device.getBilledLoggedDate());

				

				// Returns the number of matched rows; 0, for instance when the row was deleted
				// after the existence query, gives FAILURE.
				final int rowsUpdated = m_Db
						.update(MRA_DEVICE_LIST_TABLE,
								cValues,
								JSID + "=?",
								new String[] { String.valueOf(device.getJSId()) });
				TLog.i(LOG, "no of rows with timestamp updated: "
						+ rowsUpdated + "tv updated: "
						+ device.getFriendlyName());

				if (0 < rowsUpdated) {
					rc = SUCCESS;
				} else {
					rc = FAILURE;
				}

				TLog.i(LOG, "Device details updated to db: " + rc);
			}
			} finally {
				// The finally block closes the cursor on both the insert and update paths, even
				// when a write throws.
				cursor.close();
			}
		} catch (final Exception ex) {

			TLog.w(LOG,
					"Exception while inserting device details to DB:"
							+ ex.getMessage());
		}
		return rc;

	}

	/**
	 * Writes 0 into SELECTED_COUNT for the device; the query cursor is only checked for null, so a
	 * jsid with no row reaches the update, which changes 0 rows and yields FAILURE.
	 */
	public int updateSelectedCount(final MRADevice device) {
		int rc = FAILURE;

		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db,
					new String[] { JSID },
					JSID + "=?", new String[] { String.valueOf(device.getJSId()) }, null, null,
					null);

			if (null != cursor) {

				final ContentValues cValues = new ContentValues();
				cValues.put(SELECTED_COUNT, 0);

				final int rowsUpdated = m_Db
						.update(MRA_DEVICE_LIST_TABLE,
								cValues,
								JSID + "=?",
								new String[] { String.valueOf(device.getJSId()) });
				if (0 < rowsUpdated) {
					rc = SUCCESS;
					TLog.i(LOG, "Selected count of the device updated");
				} else {
					rc = FAILURE;
				}

				cursor.close();
			} else {
				rc = FAILURE;
				TLog.w(LOG, "Device doesnt exist in db to update");
			}
		} catch (final Exception ex) {
			ex.printStackTrace();

			TLog.w(LOG,
					"Exception while updating selected count in DB"
							+ ex.getMessage());
		}
		return rc;
	}

	/**
	 * Writes the given text into FIRST_USE_DATE for the row with this jsid; SUCCESS only when at
	 * least one row changed.
	 */
	public int updateFirstUseDate(final String JSId, final String first) {
		int rc = FAILURE;

		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db,
					new String[] { JSID }, JSID + "=?",
					new String[] { String.valueOf(JSId) }, null, null, null);

			if (null != cursor) {

				final ContentValues cValues = new ContentValues();
				cValues.put(FIRST_USE_DATE, first);

				final int rowsUpdated = m_Db
						.update(MRA_DEVICE_LIST_TABLE,
								cValues,
								JSID + "=?",
								new String[] { String.valueOf(JSId) });
				if (0 < rowsUpdated) {
					rc = SUCCESS;
					TLog.i(LOG, "first use date of the device updated ");
				} else {
					rc = FAILURE;
				}

				cursor.close();
			} else {
				rc = FAILURE;
				TLog.w(LOG, "Device doesnt exist in db to update");
			}
		} catch (final Exception ex) {
			TLog.w(LOG,
					"Exception while updating first date in DB"
							+ ex.getMessage());
		}
		return rc;
	}

	/**
	 * Same pattern as updateFirstUseDate, writing the given text into BILLED_USE_DATE.
	 */
	public int updateBilledUseDate(final String JSId, final String billed) {
		int rc = FAILURE;

		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db,
					new String[] { JSID }, JSID + "=?",
					new String[] { String.valueOf(JSId) }, null, null, null);

			if (null != cursor) {

				final ContentValues cValues = new ContentValues();
				cValues.put(BILLED_USE_DATE, billed);

				final int rowsUpdated = m_Db
						.update(MRA_DEVICE_LIST_TABLE,
								cValues,
								JSID + "=?",
								new String[] { String.valueOf(JSId) });
				if (0 < rowsUpdated) {
					rc = SUCCESS;
					TLog.i(LOG, "billed use date of the device updated");
				} else {
					rc = FAILURE;
				}

				cursor.close();
			} else {
				rc = FAILURE;
				TLog.w(LOG, "Device doesnt exist in db to update");
			}
		} catch (final Exception ex) {
			TLog.w(LOG,
					"Exception while updating billed date in DB"
							+ ex.getMessage());
		}
		return rc;
	}

	/**
	 * Builds wake-up entries from rows that have a wake-up id and were stored under the SSID the
	 * device is on now; the result is empty when nothing matches or the query fails, and may be
	 * partial if an exception occurs during iteration.
	 */
	public List<WakeUpService.WOWLANDevice> getWakeUpList() {

		final List<WakeUpService.WOWLANDevice> wakeUpList = new ArrayList<WakeUpService.WOWLANDevice>();

		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder
					.query(m_Db,
							null,
							MAC_ADDRESS
									+ " is NOT NULL AND " + SSID
									+ " = ?",
							new String[] { String.valueOf(Utils.getSSID(m_context)) },
							null, null, null);

			if (null != cursor) {
				if (cursor.getCount() > 0) {

					if (cursor.moveToFirst()) {
						do {

							final String jsid = cursor.getString(cursor
									.getColumnIndex(JSID));
							final String dmsid = cursor.getString(cursor
									.getColumnIndex(DMSID));
							final String mac = cursor.getString(cursor
									.getColumnIndex(MAC_ADDRESS));
							final String device_name = cursor.getString(cursor
									.getColumnIndex(DEVICE_NAME));
							final long last_detected_time = cursor
									.getLong(cursor
											.getColumnIndex(LAST_DETECTED_TIME));

							// Every entry is built with the fixed arguments true and "Wifi"; the
							// other values come straight from the row.
							final WakeUpService.WOWLANDevice device = new WakeUpService.WOWLANDevice(true
									, "Wifi",mac, jsid, dmsid, device_name,
									last_detected_time);
							wakeUpList.add(device);

						} while (cursor.moveToNext());
					}

				}
				cursor.close();

			}
		} catch (final Exception e) {
			e.printStackTrace();
			TLog.w(LOG,
					"Exception while reading Wake up list from db : "
							+ e.getMessage());
		}

		return wakeUpList;

	}

	/**
	 * Returns the stored display name, or null when no row matches, the column is NULL or the read
	 * throws; String.valueOf turns a null jsid into the text "null", which then matches no stored
	 * row.
	 */
	public String getDisplayName(final String jsid) {
		String displayName = null;
		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db, null, JSID
					+ "=?", new String[] { String.valueOf(jsid) }, null, null, null);

			if (null != cursor) {
				if (0 < cursor.getCount()) {
					if (cursor.moveToFirst()) {
						displayName = cursor.getString(cursor
								.getColumnIndex(DISPLAY_NAME));

					}

				} else {
					TLog.w(LOG, "Required data dosnt exist in DB");
				}
				cursor.close();
			} else {
				TLog.w(LOG, "Required data dosnt exist in DB, cursor is null");
			}
		} catch (final Exception ex) {

			TLog.w(LOG,
					"Exception while trying to read display name form DB"
							+ ex.getMessage());
		}
		return displayName;
	}
	
	/**
	 * Reads DEVICE_NAME, which is NULL when the device was only ever inserted with one of the two
	 * filtered friendly names and never updated by updateFriendlyName.
	 */
	public String getFriendlyName(final String jsid) {
		String friendlyName = null;
		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db, null, JSID
					+ "=?", new String[] { String.valueOf(jsid) }, null, null, null);

			if (null != cursor) {
				if (0 < cursor.getCount()) {
					if (cursor.moveToFirst()) {
						friendlyName = cursor.getString(cursor
								.getColumnIndex(DEVICE_NAME));

					}

				} else {
					TLog.w(LOG, "Required data dosnt exist in DB");
				}
				cursor.close();
			} else {
				TLog.w(LOG, "Required data dosnt exist in DB, in getFriendlyName cursor is null");
			}
		} catch (final Exception ex) {

			TLog.w(LOG,
					"Exception while trying to read display name form DB"
							+ ex.getMessage());
		}
		return friendlyName;
	}
	
	/**
	 * Returns the FIRST_USE_DATE text for the jsid, or null when there is no row, no value or an
	 * error.
	 */
	public String getFirstUseDate(final String jsid) {
		String firstDate = null;
		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db, null, JSID
					+ "=?", new String[] { String.valueOf(jsid) }, null, null, null);

			if (null != cursor) {
				if (0 < cursor.getCount()) {
					if (cursor.moveToFirst()) {
						firstDate = cursor.getString(cursor
								.getColumnIndex(FIRST_USE_DATE));

					}

				} else {
					TLog.w(LOG, "Required data doesnt exist in DB");
				}
				cursor.close();
			} else {
				TLog.w(LOG, "Required data dosnt exist in DB, in firstDate cursor is null");
			}
		} catch (final Exception ex) {

			TLog.w(LOG,
					"Exception while trying to read display name form DB"
							+ ex.getMessage());
		}
		return firstDate;
	}
	
	/**
	 * Returns the BILLED_USE_DATE text for the jsid, or null when there is no row, no value or an
	 * error.
	 */
	public String getBilledUseDate(final String jsid) {
		String billDate = null;
		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db, null, JSID
					+ "=?", new String[] { String.valueOf(jsid) }, null, null, null);

			if (null != cursor) {
				if (0 < cursor.getCount()) {
					if (cursor.moveToFirst()) {
						billDate = cursor.getString(cursor
								.getColumnIndex(BILLED_USE_DATE));

					}

				} else {
					TLog.w(LOG, "Required data doesnt exist in DB");
				}
				cursor.close();
			} else {
				TLog.w(LOG, "Required data dosnt exist in DB, in billed date cursor is null");
			}
		} catch (final Exception ex) {

			TLog.w(LOG,
					"Exception while trying to read display name form DB"
							+ ex.getMessage());
		}
		return billDate;
	}
	
	/**
	 * Returns DEVICE_MODEL_NAME for the jsid, or null in the same cases as the other single-column
	 * reads.
	 */
	public String getModelName(final String jsid) {
        String modelName = null;
        try {
            final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
            qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
            final Cursor cursor = qBuilder.query(m_Db, null, JSID
                    + "=?", new String[] { String.valueOf(jsid) }, null, null, null);

            if (null != cursor) {
                if (0 < cursor.getCount()) {
                    if (cursor.moveToFirst()) {
                        modelName = cursor.getString(cursor
                                .getColumnIndex(DEVICE_MODEL_NAME));

                    }

                } else {
                    TLog.w(LOG, "Required data doesnt exist in DB");
                }
                cursor.close();
            } else {
                TLog.w(LOG, "Required data dosnt exist in DB, in billed date cursor is null");
            }
        } catch (final Exception ex) {

            TLog.w(LOG,
                    "Exception while trying to read model name form DB"
                            + ex.getMessage());
        }
        return modelName;
    }
	
	/**
	 * Returns 0 when no row matches or on error, which callers cannot tell apart from a device
	 * whose time was never set.
	 */
	public long getLastSelectedTime(final String jsid) {
		long lselectTime = 0;
		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db, null, JSID
					+ "=?", new String[] { String.valueOf(jsid) }, null, null, null);

			if (null != cursor) {
				if (0 < cursor.getCount()) {
					if (cursor.moveToFirst()) {
						lselectTime = cursor.getLong(cursor
								.getColumnIndex(LAST_SELECTED_TIME));
					}

				} else {
					TLog.w(LOG, "Required data dosnt exist in DB");
				}
				cursor.close();
			} else {
				TLog.w(LOG, "Required data dosnt exist in DB, in getLastSelectedTime cursor is null");
			}
		} catch (final Exception ex) {

			TLog.w(LOG,
					"Exception while trying to read display name form DB"
							+ ex.getMessage());
		}
		return lselectTime;
	}

	/**
	 * A delete with a null where clause removes every row and returns the count; only a non-empty
	 * table gives SUCCESS and resets the synced-to-server preference, so deleting an empty table
	 * returns FAILURE and leaves the preference unchanged.
	 */
	public int deleteDeviceList() {
		int rc = FAILURE;

		try {
			final int deleted = m_Db.delete(MRA_DEVICE_LIST_TABLE, null,
					null);
			if (deleted > 0) {
				rc = SUCCESS;
				MRAPreferences.setIsSyncedToServer(false);

			}
		} catch (final Exception e) {
			TLog.w(LOG, "EXCeption while deleting device list: "
					+ e.getMessage());
		}

		return rc;
	}

	/**
	 * Removes the single row with this jsid; SUCCESS only when a row was actually deleted.
	 */
	public int deleteDevice(final String mJSId) {
		int rc = FAILURE;

		try {
			final int deleted = m_Db.delete(MRA_DEVICE_LIST_TABLE,
					JSID + "=?", new String[] { String.valueOf(mJSId) });
			if (deleted > 0) {
				rc = SUCCESS;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			TLog.w(LOG, "EXCeption while deleting device list: "
					+ e.getMessage());
		}

		return rc;
	}

	/**
	 * Finds the most recently selected device in two steps: the MAX of LAST_SELECTED_TIME, then
	 * the row holding that value; with times 1000 and 2500 the second query matches
	 * LAST_SELECTED_TIME=2500 and returns that row's jsid.
	 */
	public String getLastSelectedDevice() {
		String lastDeviceId = null;
		long timeStamp = 0;

		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);

			Cursor cursor = m_Db.rawQuery("SELECT MAX(" + LAST_SELECTED_TIME
					+ ")" + " FROM " + MRA_DEVICE_LIST_TABLE, null);

			// An aggregate query returns one row even on an empty table, where MAX is NULL and
			// reads as 0, sending control to the "no device" branch.
			if (0 < cursor.getCount()) {
				if (cursor.moveToFirst()) {
					timeStamp = cursor.getLong(0);
					if (timeStamp > 0) {
						// The first cursor is closed before the variable is reused for the second
						// query, since nothing else would close it.
						cursor.close();
						// look up the device holding the latest selection time
						cursor = qBuilder
								.query(m_Db, null, LAST_SELECTED_TIME + "="
										+ timeStamp, null, null, null, null);
						// If several rows share the maximum time, the first row the query returns
						// is used.
						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							lastDeviceId = cursor.getString(cursor
									.getColumnIndex(JSID));
						}
						cursor.close();
					} else {
						cursor.close();
						TLog.v(LOG, "No device is selected before");
					}

				}

			} else {
				TLog.w(LOG, "Last selected time of the device doesnt exist in DB");
			}
		} catch (final Exception ex) {

			TLog.w(LOG,
					"Exception while reading last selected time: "
							+ ex.getMessage());
		}

		return lastDeviceId;
	}
	
	/**
	 * The time is set on the device object before the database write, so the object carries the
	 * new time even if the update changes no row or fails.
	 */
	public void updateSelectedTime(final MRADevice device) {
		final long lastselectedTime = new Date().getTime();
		device.setSelectedTime(lastselectedTime);

		try {
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db,
					new String[] { JSID },
					JSID + "=?", new String[] { String.valueOf(device.getJSId()) }, null, null,
					null);

			if (null != cursor) {

				final ContentValues cValues = new ContentValues();
				cValues.put(LAST_SELECTED_TIME, lastselectedTime);

				final int rowsUpdated = m_Db
						.update(MRA_DEVICE_LIST_TABLE,
								cValues,
								JSID + "=?",
								new String[] { String.valueOf(device.getJSId()) });
				if (0 < rowsUpdated) {
					TLog.i(LOG, "Selected time of the device updated");
				}

				cursor.close();
			} else {
				TLog.w(LOG, "Device doesnt exist in db to update");
			}
		} catch (final Exception ex) {
			ex.printStackTrace();

			TLog.w(LOG,
					"Exception while updating selected count in DB"
							+ ex.getMessage());
		}

	}

	/**
	 * A null or empty jsid skips the update silently; unlike insertDeviceIntoDeviceList, the
	 * friendly name is written without filtering the two fixed names.
	 */
	public void updateFriendlyName(final MRADevice device) {

		try {
			if(null != device.getJSId() && device.getJSId().length() > 0)
			{
			final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables(MRA_DEVICE_LIST_TABLE);
			final Cursor cursor = qBuilder.query(m_Db,
					new String[] { JSID },
					JSID + "=?", new String[] { String.valueOf(device.getJSId()) }, null, null,
					null);

			if (null != cursor) {

				final ContentValues cValues = new ContentValues();
				cValues.put(DEVICE_NAME, device.getFriendlyName());

				final int rowsUpdated = m_Db
						.update(MRA_DEVICE_LIST_TABLE,
								cValues,
								JSID + "=?",
								new String[] { String.valueOf(device.getJSId()) });
				if (0 < rowsUpdated) {
					TLog.i(LOG, "Selected time of the device updated");
				}

				cursor.close();
			} else {
				TLog.w(LOG, "Device doesnt exist in db to update");
			}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();

			TLog.w(LOG,
					"Exception while updating selected count in DB"
							+ ex.getMessage());
		}

	}
	
	/**
	 * Sets the wake-up id to NULL so the device drops out of getWakeUpList while the rest of its
	 * row stays; SUCCESS only when a row changed.
	 */
	public int clearWakeUpDevice(String jsid){
		int rc = FAILURE;
		
		try{
			if(null != jsid && jsid.length() > 0)
			{
		        final ContentValues cValues = new ContentValues();
		        cValues.putNull(MAC_ADDRESS);
		        if(0 < m_Db.update(MRA_DEVICE_LIST_TABLE, cValues, JSID+"=?", new String[] { jsid }))
		        {
		        rc = SUCCESS;
		        }
			}
			else{
				TLog.w(LOG, "key jsid is null");
			}
		}
		catch (final Exception e) {
			TLog.w(LOG, "EXCeption while clearing wake up device from db : "
					+ e.getMessage());
		}
		
	return rc;
	}
	
	

	/**
	 * Returns the shared handle last stored by any instance or helper callback, which is closed
	 * once any instance's close() has run.
	 */
	public static SQLiteDatabase getDatabaseObject() {
		return m_Db;
	}

	/**
	 * Closes the shared handle first and then the helper; any later call through this class uses
	 * the closed m_Db until another instance is constructed.
	 */
	public void close() {
		m_Db.close();
		m_databaseHelper.close();
	}

}
