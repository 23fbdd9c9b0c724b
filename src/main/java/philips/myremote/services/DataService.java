/*
 * Keeps channel lists and per-device bookkeeping for one remote device in a SQLite database
 * obtained from DataManagerService. Each table name joins a device prefix with a suffix, which is
 * either the info-table name or an ItemType. quoteIdentifier quotes the result. The prefix comes
 * from m_uuid, which initForTAD sets, or from a dmsid passed in directly. Public dispatchers route
 * each ItemType to a private create, insert, read or update method. The info table, keyed by dmsid
 * and table id, stores an update id and an item count that getUpdateId and getTVChildCount read
 * back. Creating the info table, updating data and deleting a device run on new threads. The two
 * that report do so with SUCCESS or FAILURE through onDatabaseOperations.
 */
package philips.myremote.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.List;
import java.util.Vector;

import philips.myremote.tad.ChannelItem;
import philips.myremote.utils.TLog;

/**
 * A device service holding the DATA_SERVICE capability. Every public method works on the single
 * m_Db handle, and most of them lock on this instance, so calls from different threads run one at
 * a time.
 */
public class DataService extends DeviceService
{
    /**
     * Serves as the log tag and as the prefix of the worker thread names, such as DataService_1.
     */
    private static final String LOG = DataService.class.getSimpleName();

    //local tables
    final private int SUCCESS = 1;
    final private int FAILURE = 0;
    /**
     * The column holding each item's position in the list it came from. The insert methods write
     * the loop index here, and the readers select on it as a range.
     */
    final private String INDEX = "_index";
    final private String IDENTIFIER = "identifier";
    final private String NUMBER = "number";
    final private String NAME = "name";
    final private String URL = "url";
    final private String TYPE = "type";
    final private String START_TIME = "start_time";
    final private String DURATION = "duration";
    final private String ONID = "onid";
    final private String TSID = "tsid";
    final private String SID = "sid";

    //TAD_MASTER_TABLE
    final private String DMSID = "dmsid";
    final private String TABLE_ID = "tableid";
    final private String TABLE_TYPE = "tabletype";
    final private String UPDATE_ID = "updateid";
    final private String ITEM_COUNT = "itemcount";
    /**
     * The suffix after the device prefix and an underscore in the info table's name.
     */
    private static final String TAD_INFO_TABLE = "TAD_INFO_TABLE";

    /**
     * Callbacks through which the background operations report their result. The int passed is
     * SUCCESS (1) or FAILURE (0), whatever the parameter is called. createTADInfoTable and
     * deleteTadDevice call them on their own worker threads, not on the caller's thread.
     */
    public interface onDatabaseOperations{
        //indicates success/failure
        void onTADInfoTableCreated(int devicetype);
        void onTadMasterTableUpdate(int devicetype);
        void onTADInfoTableDeleted(int devicetype);
    }

    /**
     * A shared database handle, taken once at construction and never reassigned.
     */
    private final SQLiteDatabase m_Db;
    /**
     * The device prefix for table names, with ':' and '-' removed. It stays null until initForTAD
     * runs, and concatenating null gives the literal text null in the table name.
     */
    private String m_uuid;

    /**
     * The device is used here only for its IP address in the log line. The database handle is
     * fetched statically rather than from the device.
     */
    public DataService(MRADevice dev)
    {
        setCapability(ServiceCapability.DATA_SERVICE);
        m_Db = DataManagerService.getDatabaseObject();
        TLog.d(LOG, "Data Service Created : ip address "+ dev.getIpAddress());
    }

    /**
     * Sets the device id used as prefix of the table names for this device
     * @param dmsID device unique id
     */
    public void initForTAD(String dmsID){
        // Removes colons and hyphens, so "aa:bb-cc" becomes "aabbcc". A null dmsID throws a
        // NullPointerException here.
        m_uuid = dmsID.replace(":", "").replace("-","");
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b". This
     * lets prefixes that start with a digit or contain other characters still be valid SQLite
     * identifiers.
     */
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    //GLOBAL TAD_INFO_TABLE DB FUNCTIONS: BEGIN
    /**
     * Create TAD_INFO_TABLE
     */
    public synchronized void createTADInfoTable(final onDatabaseOperations cb){
        // The lock held by this synchronized method covers only starting the thread. The CREATE
        // statement itself runs later, without holding the instance lock.
        Thread t = new Thread(LOG+"_1"){
            @Override
            public void run() {
                int isTADTableCreated;
                // Uses m_uuid, so the table name depends on initForTAD having run before this
                // thread executes.
                final String tableName = quoteIdentifier(m_uuid+"_"+TAD_INFO_TABLE);
                TLog.v(LOG, "createTADInfoTable :Table Name :"+tableName);
                try {
                    // IF NOT EXISTS makes repeated calls harmless, and each of them still reports
                    // SUCCESS. The composite primary key allows one row per device and table id.
                    m_Db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+"("+DMSID+" CHAR(20), "+TABLE_ID+" INTEGER, "+TABLE_TYPE+" INTEGER,"
                            +UPDATE_ID+" INTEGER,"+ITEM_COUNT+" INTEGER,PRIMARY KEY("
                            +DMSID+" , "+TABLE_ID+"));");

                    TLog.i(LOG,"TAD Master table created");
                    isTADTableCreated = SUCCESS;
                }
                catch(SQLException e)
                {
                    TLog.w(LOG,"WatchTV table creation failed:"+e.getMessage());
                    isTADTableCreated = FAILURE;
                }
                // cb must be non-null, or this throws on the worker thread.
                cb.onTADInfoTableCreated(isTADTableCreated);
            }
        };
        t.start();

    }

    /**
     * Add details to TAD_INFO_TABLE about dmsid and its corresponding updateids of items
     */
    public synchronized void updateTadDeviceTable(String dmsid, int tableid,int type,int updateId,int itemCount){
        // The write runs on the caller's thread, under the same m_uuid-based name as the create.
        // If the info table has not been created yet, the insert fails and only a log line records
        // it.
        String tableName = quoteIdentifier(m_uuid+"_"+TAD_INFO_TABLE);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);

        ContentValues values = new ContentValues();
        values.put(DMSID, dmsid);
        values.put(TABLE_ID, tableid);
        values.put(TABLE_TYPE, type);
        values.put(UPDATE_ID, updateId);
        values.put(ITEM_COUNT, itemCount);
        // replace() issues INSERT OR REPLACE. A second call with the same dmsid and tableid
        // overwrites the earlier row instead of adding one. A return value of -1 means the write
        // failed, and that is only logged.
        if (m_Db.replace(tableName, null, values) == -1) {
            TLog.d(LOG,"Operation failed: updateTadDeviceTable");
        }
        else{
            TLog.d(LOG,"Operation successful: updateTadDeviceTable");
        }
    }

    /**
     * gets the stored update id for a particular tvtype and server from TAD_MASTER_TABLE
     * @param dmsid device unique id
     * @param table Table id
     * @return Existing updateid of the tableid, -1 otherwise
     */
    public synchronized int getUpdateId(String dmsid, int table){
        Cursor cursor;
        int updateid = -1;
        try {
            final String tableName = quoteIdentifier(m_uuid+"_"+TAD_INFO_TABLE);
            TLog.v(LOG, "getUpdateId :Table Name :"+tableName);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            // The device id is bound as an argument, while the int table id is appended directly.
            // For example, dmsid "X" and table 2 select the row where dmsid='X' and tableid=2. At
            // most one row can match, because the pair is the primary key.
            cursor = m_Db.query(tableName, new String[] {UPDATE_ID}, DMSID+"=? AND "+TABLE_ID+"="+table, new String[] {dmsid}, null, null, null);
            if(cursor.moveToFirst()) {
                // Uses the first row if there is one. When nothing matches, updateid keeps its
                // starting value of -1, so callers cannot tell a missing row from a query error.
                updateid = cursor.getInt(cursor.getColumnIndex(UPDATE_ID));
            }
            else{
                TLog.w(LOG, "Update id not found in DB");
            }
            cursor.close();
        }catch (Exception e){
            TLog.d(LOG, "Exception in getUpdateId");
            // Any failure, such as a missing table, gives -1, the same as a missing row.
            updateid = -1;
        }
        return updateid;
    }

    /**
     * Gets the count of the items under TV from the DMS (tv/radio/sat channels)
     * @param dmsid device unique id
     * @param table Table id
     * @return stored item count of the tableid, -1 otherwise
     */
    public synchronized  int getTVChildCount(String dmsid, int table){
        Cursor cursor;
        int itemcount = -1;
        try {
            final String tableName = quoteIdentifier(m_uuid+"_"+TAD_INFO_TABLE);
            TLog.v(LOG, "getTVChildCount :Table Name :"+tableName);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            // The same lookup as getUpdateId, but it reads the itemcount column. It returns -1
            // when the row is missing or the query fails.
            cursor = m_Db.query(tableName, new String[] {ITEM_COUNT}, DMSID+"=? AND "+TABLE_ID+"="+table, new String[] {dmsid}, null, null, null);
            if(cursor.moveToFirst()) {
                itemcount = cursor.getInt(cursor.getColumnIndex(ITEM_COUNT));
            }
            else{
                TLog.w(LOG, "Update id not found in DB");
            }
            cursor.close();
        }catch (Exception e){
            TLog.d(LOG, "Exception in getTVChildCount");
            itemcount = -1;
        }
        return itemcount;
    }

    //GLOBAL TAD_INFO_TABLE DB FUNCTIONS: END

    //LOCAL DB FUNCTIONS: BEGIN
    /**
     * Create a table for a particular db operation
     * @param type ChannelItem.type to identify which table to create
     */
    public synchronized int createTableForType(ChannelItem.ItemType type)
    {
        // Starts at 0 (FAILURE), so an unhandled type returns FAILURE without touching the
        // database.
        int status =0;
         switch(type)
         {
             case WATCH_TV:
                 status=createTableForWatchTv();
                 break;

             case WATCH_SATELLITE:
                 status=createTableForWatchSatellite();
                 break;

             case PVR_RECORDING:
                 status=createTableForPvrRecording();
                 break;
             default:
                 TLog.w(LOG, "invalid type to create table");
                 break;
         }

        TLog.d(LOG, "Create Table Fot Type Status :"+status);
        return status;
    }

    /**
     * Insert the list of channels returned from DTV to the local db
     * @param type
     * @param channelList
     */
    public synchronized void addData(ChannelItem.ItemType type, int startIndex, Vector<ChannelItem> channelList)
    {
         // The insert status is only logged. Callers of addData get no indication that an insert
         // failed.
         int status=0;
         switch(type)
         {
             case WATCH_TV:
                 status=insertWatchTvData(startIndex, channelList);
                 break;

             case WATCH_SATELLITE:
                 status=insertWatchSatelliteData(startIndex, channelList);
                 break;

             case PVR_RECORDING:
                 status=insertPvrRecordingData(startIndex, channelList);
                 break;
             default:
                 TLog.w(LOG, "Invalid ype to insert data");
                 break;
         }
        TLog.d(LOG, "Add Data Status : "+status);
    }

    /**
     * reads data from the local db into the given list
     * @param type ChannelItem.type to identify which table to open
     * @param startIndex start index of the stream
     * @param stopIndex end index of the stream
     * @param channelList pointer of vector where data has to be added
     * @return size of the list after reading, 0 on failure
     */
    public synchronized int getData(Vector<ChannelItem> channelList, int startIndex,int stopIndex,ChannelItem.ItemType type)
    {
        // Stays 0 for an unhandled type. The readers also return 0 when no rows fall in the range.
        int listSize = 0;
        switch(type)
        {
            case WATCH_TV:
                // The readers append to channelList and return its total size afterwards. Any
                // items already in the vector count toward the result.
                listSize=getWatchTvData(channelList,startIndex,stopIndex);
                break;

            case WATCH_SATELLITE:
                listSize=getWatchSatelliteData(channelList,startIndex,stopIndex);
                break;

            case PVR_RECORDING:
                listSize=getPvrRecordingData(channelList,startIndex,stopIndex);
                break;
            default:
                TLog.w(LOG, "invalid type to read data from database");
                break;
        }
        return listSize;
    }

    /**
     * updtes the data i.e adds/changes the existing list
     * @param type ChannelItem.type to identify which table to open
     * @param channelList vector to add the items to
     */
    public synchronized void updateData(final ChannelItem.ItemType type, final int startIndex, final List<ChannelItem> channelList,final onDatabaseOperations cb)
    {
        // Dispatches on a new thread, so the caller returns at once. The lock taken by the
        // synchronized method covers only starting the thread.
        new Thread(LOG+"_2"){
            @Override
            public void run() {
                switch(type)
                {
                    case WATCH_TV:
                        updateWatchTvData(startIndex, channelList);
                        break;

                    case WATCH_SATELLITE:
                        updateWatchSatelliteData(startIndex, channelList);
                        break;

                    case PVR_RECORDING:
                        updatePvrRecordingData(startIndex,channelList);
                        break;
                    default:
                        TLog.w(LOG, "Invalid type to update data");
                        break;
                }
            }
        }.start();
    }

    /**
     * Delete a selected DB table
     * @param dmsid device unique id
     * @param type the ChannelItem.ItemType to be deleted
     */
    public synchronized void deleteTable(String dmsid, ChannelItem.ItemType type){
        try{
            // Builds the prefix from the dmsid argument rather than from m_uuid, stripping
            // characters the same way initForTAD does. With "aa:bb" and WATCH_TV, this drops the
            // table named aabb_ followed by the type's string form.
            String uuid = dmsid.replace(":", "").replace("-","");
            final String tableName =quoteIdentifier(uuid+"_"+type);
            TLog.v(LOG, "deleteTable :Table Name :"+tableName);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            // IF EXISTS makes dropping an absent table a no-op. Any other SQL error is logged and
            // swallowed, so the caller sees no failure.
            m_Db.execSQL("DROP TABLE IF EXISTS "+tableName);
        }
        catch(Exception e){
            TLog.w(LOG, "Exception while dropping table: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * create table for pvr recodings
     * @return integar indicating success or failurr
     */
    private int createTableForPvrRecording()
    {
        int isPvrTableCreated;
        try {
            // Tables for PVR recordings, satellite channels and TV channels share one naming
            // scheme: the prefix, an underscore and the type's string form. deleteTable drops them
            // by the same names.
            final String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.PVR_RECORDING);
            // SQLite makes a column a rowid alias only when it is declared exactly INTEGER PRIMARY
            // KEY. Here _index is an ordinary unique key with integer affinity, and duplicates are
            // still rejected.
            m_Db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+INDEX+" UNSIGNED INTEGER PRIMARY KEY, "+IDENTIFIER+" VARCHAR, "+NUMBER+" INTEGER, " +
                    NAME+" VARCHAR,"+URL+" VARCHAR,"+ONID+" VARCHAR,"+TSID+" VARCHAR,"+SID+" VARCHAR,"+START_TIME+" UNSIGNED INTEGER,"+DURATION+" UNSIGNED INTEGER );");
            TLog.i(LOG,"PVR Recording table created");
            isPvrTableCreated = SUCCESS;
        }
        catch(SQLException e)
        {
            TLog.w(LOG,"PVR Recording table creation failed:"+e.getMessage());
            isPvrTableCreated = FAILURE;
        }
        return isPvrTableCreated;
    }

    /**
     * Create table for SAT channels
     * @return result indicating success or failure
     */
    private int createTableForWatchSatellite()
    {
        int isWatchSatTableCreated;
        try {
            String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.WATCH_SATELLITE);
            TLog.v(LOG, "createTableForWatchSatellite :Table Name :"+TABLE_NAME);
            // The satellite and TV tables have the same columns. The type column stores 1 for
            // radio and 0 otherwise.
            m_Db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+INDEX+" INTEGER PRIMARY KEY, "+IDENTIFIER+" VARCHAR, "+NUMBER+" INTEGER, " +
                    NAME+" VARCHAR,"+URL+" VARCHAR,"+ONID+" VARCHAR,"+TSID+" VARCHAR,"+SID+" VARCHAR,"+TYPE+" INTEGER );");
            TLog.i(LOG,"WatchSatellite table created");
            isWatchSatTableCreated = SUCCESS;
        }
        catch(SQLException e)
        {
            TLog.w(LOG,"WatchSatellite table creation failed:"+e.getMessage());
            isWatchSatTableCreated = FAILURE;
        }
        return isWatchSatTableCreated;
    }

    /**
     * Create table for TV channels
     * @return result indicating success or failure
     */
    private int createTableForWatchTv()
    {
        int isWatchTvTableCreated;
        try {
            String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.WATCH_TV);
            TLog.v(LOG, "createTableForWatchTv :Table Name :"+TABLE_NAME);
            // Declared exactly INTEGER PRIMARY KEY, so _index aliases the rowid, and inserting an
            // index that already exists fails.
            m_Db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+INDEX+" INTEGER PRIMARY KEY, "+IDENTIFIER+" VARCHAR, "+NUMBER+" INTEGER, " +
                    NAME+" VARCHAR,"+URL+" VARCHAR,"+ONID+" VARCHAR,"+TSID+" VARCHAR,"+SID+" VARCHAR,"+TYPE+" INTEGER );");
            TLog.i(LOG,"WatchTv table created");
            isWatchTvTableCreated = SUCCESS;
        }
        catch(SQLException e)
        {
            TLog.w(LOG,"WatchTV table creation failed:"+e.getMessage());
            isWatchTvTableCreated = FAILURE;
        }
        return isWatchTvTableCreated;
    }

    private int insertPvrRecordingData(int startIndex, Vector<ChannelItem> channelList)
    {
        // Starts as SUCCESS, so a startIndex at or past the end of the list inserts nothing and
        // still reports SUCCESS.
        int status = SUCCESS;
        try {
            final String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.PVR_RECORDING);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            ContentValues values;
            // Writes list positions startIndex through size-1, and each row's _index equals its
            // position in the list. For a list of 5 with startIndex 3, positions 3 and 4 become
            // rows 3 and 4.
            for(int index=startIndex;index<channelList.size();index++) {
                values = new ContentValues();
                values.put(INDEX, index);
                values.put(IDENTIFIER, channelList.get(index).m_channelId);
                values.put(NAME, channelList.get(index).m_channelName);
                values.put(URL, channelList.get(index).m_playableURL);
                values.put(NUMBER, channelList.get(index).m_channelNumber);
                values.put(ONID, channelList.get(index).m_onId);
                values.put(TSID, channelList.get(index).m_tsId);
                values.put(SID, channelList.get(index).m_sId);
                values.put(START_TIME, index);
                values.put(DURATION, index);

                // insert() returns -1 on failure, for example when the _index already exists. The
                // loop stops at the first failure. There is no transaction, so rows written before
                // the failure stay in the table.
                if (m_Db.insert(TABLE_NAME, null, values) > -1)
                    status = SUCCESS;
                else {
                    status = FAILURE;
                    break;
                }
            }
        }
        catch (Exception e) {
            TLog.w(LOG, "Error inserting pvr Recoding details: " + e.getMessage());
            status = FAILURE;
        }
        return status;
    }

    /**
     * Add watch SAT channels to database
     * @param channelList list of channels to be added
     * * @return indicates success or failure
     */
    private int insertWatchSatelliteData(int startIndex,Vector<ChannelItem> channelList)
    {
        int status = SUCCESS;
        try {
            final String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.WATCH_SATELLITE);
            TLog.v(LOG, "insertWatchSatelliteData :Table Name :"+TABLE_NAME);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            ContentValues values;
            // Same loop as the other inserts: the list position becomes _index, and an
            // already-stored position makes insert return -1 and stops the loop.
            for(int index=startIndex;index<channelList.size();index++) {
                values = new ContentValues();
                values.put(INDEX, index);
                values.put(IDENTIFIER, channelList.get(index).m_channelId);
                values.put(NAME, channelList.get(index).m_channelName);
                values.put(URL, channelList.get(index).m_playableURL);
                values.put(NUMBER, channelList.get(index).m_channelNumber);
                values.put(ONID, channelList.get(index).m_onId);
                values.put(TSID, channelList.get(index).m_tsId);
                values.put(SID, channelList.get(index).m_sId);
                // Converts the boolean to the integer the type column stores, 1 for radio and 0
                // for other channels. The readers turn 1 back into true.
                if (channelList.get(index).m_isRadio)
                    values.put(TYPE, 1);
                else values.put(TYPE, 0);

                if (m_Db.insert(TABLE_NAME, null, values) > -1)
                    status = SUCCESS;
                else {
                    status = FAILURE;
                    break;
                }
            }
        }
        catch (Exception e) {
            TLog.w(LOG, "Error inserting watch SAT details: " + e.getMessage());
            status = FAILURE;
        }
        return status;
    }

    /**
     * Add watch TV channels to database
     * @param channelList list of channels to be added
     * @return indicates success or failure
     */
    private int insertWatchTvData(int startIndex, Vector<ChannelItem> channelList)
    {
        int status = SUCCESS;
        try {
            final String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.WATCH_TV);
            TLog.v(LOG, "insertWatchTvData :Table Name :"+TABLE_NAME);
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            ContentValues values;
            // The same procedure as the satellite insert, writing to the TV table. A failed insert
            // or an exception, such as a null element in the list, gives FAILURE.
            for(int index=startIndex;index<channelList.size();index++) {
                values = new ContentValues();
                values.put(INDEX, index);
                values.put(IDENTIFIER, channelList.get(index).m_channelId);
                values.put(NAME, channelList.get(index).m_channelName);
                values.put(URL, channelList.get(index).m_playableURL);
                values.put(NUMBER, channelList.get(index).m_channelNumber);
                values.put(ONID, channelList.get(index).m_onId);
                values.put(TSID, channelList.get(index).m_tsId);
                values.put(SID, channelList.get(index).m_sId);
                if (channelList.get(index).m_isRadio)
                    values.put(TYPE, 1);
                else values.put(TYPE, 0);

                if (m_Db.insert(TABLE_NAME, null, values) > -1)
                    status = SUCCESS;
                else {
                    status = FAILURE;
                    break;
                }
            }
        }
        catch (Exception e) {
            TLog.w(LOG, "Error inserting watch TV details: " + e.getMessage());
            status = FAILURE;
        }
        return status;
    }

    /**
     * Get watch tv channels from db
     * @return size of the channel list, 0 on failure
     */
     private int getWatchTvData(Vector<ChannelItem> channelList, int startIndex, int stopIndex)
     {
        String id, name, url;
        int channelNumber;
        String onid,tsid,sid;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.WATCH_TV);
        TLog.v(LOG, "getWatchTvData :Table Name :"+TABLE_NAME);
        queryBuilder.setTables(TABLE_NAME);
        try {
            // The bounds are inclusive ints appended directly. For example, start 0 and stop 9
            // select rows whose _index is 0 to 9, up to 10 rows. No ordering is requested.
            Cursor cursor = queryBuilder.query(m_Db, null,INDEX+" >="+startIndex +" AND " +INDEX+" <= "+stopIndex, null, null, null, null);

            // An empty range or a missing prefix table returns FAILURE (0). A missing table
            // usually throws instead, and the catch below also returns 0.
            if(cursor.getCount() <=0) {
                TLog.w(LOG, "Required data doesnt exist in db");
                cursor.close();
                return FAILURE;
            }
            boolean isRadio=false;
            if(cursor.moveToFirst())
            {
                do
                {
                    id = cursor.getString(cursor.getColumnIndex(IDENTIFIER));
                    name = cursor.getString(cursor.getColumnIndex(NAME));
                    url = cursor.getString(cursor.getColumnIndex(URL));
                    // This reads the type column, not the index. A stored 1 gives isRadio true,
                    // and any other value gives false.
                    int index = cursor.getInt(cursor.getColumnIndex(TYPE));
                    channelNumber =  cursor.getInt(cursor.getColumnIndex(NUMBER));
                    onid = cursor.getString(cursor.getColumnIndex(ONID));
                    tsid = cursor.getString(cursor.getColumnIndex(TSID));
                    sid = cursor.getString(cursor.getColumnIndex(SID));
                    isRadio = false;
                    if(index == 1)
                        isRadio = true;
                    // Every item read from this table is tagged as WATCH_TV, whatever it was
                    // stored as.
                    ChannelItem newChannel = new ChannelItem(ChannelItem.ItemType.WATCH_TV,id,onid,tsid,sid,channelNumber,name,url,isRadio);
                    channelList.add(newChannel);
                    cursor.moveToNext();
                } while(!cursor.isAfterLast());
            }
            cursor.close();
        }
        catch(Exception e){
            TLog.w(LOG,"Exception while reading data: "+e.getMessage());
            e.printStackTrace();
            return FAILURE;
        }
        TLog.i(LOG,"Channel List from db sent");
        // Returns the size of the whole vector, not the number of rows read. A vector that already
        // held 4 items and received 10 rows returns 14.
        return channelList.size();
    }

    /**
     * Get watch SAT channels from db
     * @param channelList list of channels to be added
     * @return size of the channel list, 0 on failure
     */
    private int getWatchSatelliteData(Vector<ChannelItem> channelList, int startIndex, int stopIndex)
    {
        String id, name, url;
        int channelNumber;
        String onid,tsid,sid;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.WATCH_SATELLITE);
        TLog.v(LOG, "getWatchSatelliteData :Table Name :"+TABLE_NAME);
        queryBuilder.setTables(TABLE_NAME);
        try {
            // The same inclusive range query as the TV read, against the satellite table.
            Cursor cursor = queryBuilder.query(m_Db, null,INDEX+" >="+startIndex +" AND " +INDEX+" <= "+stopIndex, null, null, null, null);

            if(cursor.getCount() <=0) {
                TLog.w(LOG, "Required data doesnt exist in db");
                cursor.close();
                return FAILURE;
            }
            boolean isRadio=false;
            if(cursor.moveToFirst())
            {
                do
                {
                    id = cursor.getString(cursor.getColumnIndex(IDENTIFIER));
                    name = cursor.getString(cursor.getColumnIndex(NAME));
                    url = cursor.getString(cursor.getColumnIndex(URL));
                    int index = cursor.getInt(cursor.getColumnIndex(TYPE));
                    channelNumber =  cursor.getInt(cursor.getColumnIndex(NUMBER));
                    onid = cursor.getString(cursor.getColumnIndex(ONID));
                    tsid = cursor.getString(cursor.getColumnIndex(TSID));
                    sid = cursor.getString(cursor.getColumnIndex(SID));
                    isRadio = false;
                    if(index == 1)
                        isRadio = true;
                    // Tags each rebuilt item as WATCH_SATELLITE, with isRadio taken from the
                    // stored type column.
                    ChannelItem newChannel = new ChannelItem(ChannelItem.ItemType.WATCH_SATELLITE,id,onid,tsid,sid,channelNumber,name,url,isRadio);
                    channelList.add(newChannel);
                    cursor.moveToNext();
                }while(!cursor.isAfterLast());
            }
            cursor.close();
        }
        catch(Exception e){
            TLog.w(LOG,"exception while reading DB: "+e.getMessage());
            e.printStackTrace();
            return FAILURE;
        }

        TLog.i(LOG,"Channel List from db sent");
        // The total includes items the caller had already put in the vector.
        return channelList.size();
    }

    /**
     * Adds a null placeholder to the list for each stored pvr recording in the range
     * @return size of the channel list, 0 on failure
     */
    private int getPvrRecordingData(Vector<ChannelItem> channelList, int startIndex, int stopIndex)
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String TABLE_NAME = quoteIdentifier(m_uuid+"_"+ChannelItem.ItemType.PVR_RECORDING);
        queryBuilder.setTables(TABLE_NAME);
        try {
            // Only the number of rows in the range matters here. No column is read from the
            // cursor.
            Cursor cursor = queryBuilder.query(m_Db, null,INDEX+" >="+startIndex +" AND " +INDEX+" <= "+stopIndex, null, null, null, null);

            if(cursor.getCount() <=0) {
                TLog.w(LOG, "Required data doesnt exist in db");
                cursor.close();
                return FAILURE;
            }
            if(cursor.moveToFirst())
            {
                do
                {
                    ChannelItem newChannel = null;
                    // One null entry is appended per matching row, so the returned size counts
                    // these rows. Callers that walk the vector must allow for null elements.
                    channelList.add(newChannel);
                    cursor.moveToNext();
                }while(!cursor.isAfterLast());
            }
            cursor.close();
        }
        catch(Exception e){
            TLog.w(LOG,"exception while reading data: "+e.getMessage());
            e.printStackTrace();
            return FAILURE;
        }

        TLog.i(LOG,"Channel List from db sent");
        return channelList.size();
    }

    private void updatePvrRecordingData(int startIndex, List<ChannelItem> list)
    {

    }
    private void updateWatchSatelliteData(int startIndex,List<ChannelItem> list)
    {

    }

    private void updateWatchTvData(int startIndex,List<ChannelItem> list)
    {

    }
    //LOCAL DB FUNCTIONS: END

    public void deleteTadDevice(final String dmsid, final onDatabaseOperations cb){
        // The lock covers only starting the thread. deleteTable, called from the worker, is
        // synchronized on this instance, so it waits until no other synchronized method is
        // running.
        synchronized (this){
            Thread t = new Thread(LOG+"_3"){
                @Override
                public void run() {
                    int isTADTableCreated;
                    // The info table is named from m_uuid, while the three channel tables are
                    // named from the dmsid argument. The two prefixes agree only when dmsid
                    // matches the id given to initForTAD.
                    final String tableName = quoteIdentifier(m_uuid+"_"+TAD_INFO_TABLE);
                    try {
                        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                        queryBuilder.setTables(tableName);
                        m_Db.execSQL("DROP TABLE IF EXISTS "+tableName);
                        // deleteTable catches its own exceptions. A failed channel-table drop
                        // therefore does not reach the catch here, and the callback still receives
                        // SUCCESS.
                        deleteTable(dmsid, ChannelItem.ItemType.WATCH_TV);
                        deleteTable(dmsid, ChannelItem.ItemType.WATCH_SATELLITE);
                        deleteTable(dmsid, ChannelItem.ItemType.PVR_RECORDING);
                        isTADTableCreated = SUCCESS;
                        cb.onTADInfoTableDeleted(isTADTableCreated);
                    }
                    catch(Exception e)
                    {
                        // This branch is reached mainly when dropping the info table fails. The
                        // callback then receives FAILURE.
                        TLog.w(LOG,"Exception while dropping table: "+e.getMessage());
                        e.printStackTrace();
                        isTADTableCreated = FAILURE;
                        cb.onTADInfoTableDeleted(isTADTableCreated);
                    }
                }
            };
            t.start();
        }
    }
}
