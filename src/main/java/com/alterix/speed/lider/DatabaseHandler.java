/*
 * Stores taxi runs and messages in a local SQLite database with two tables, each keyed by an
 * autoincrement integer code. Writers build ContentValues from a RunDatabase or MessageDatabase
 * object and insert or update by that code. Single-row readers query by code and copy the row back
 * into an object by column position, so the projection arrays fix the index each reader uses.
 * Cursor-returning methods hand the open cursor to the caller, who must close it. Both tables are
 * dropped and recreated on a version change and in DeleteAll, and either way every stored row is
 * lost.
 */
package com.alterix.speed.lider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper calls onCreate the first time the database file is made and onUpgrade when
 * DATABASE_VERSION is higher than the version stored in the file.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;
    // Database Name
    private static final String DATABASE_NAME = "speedtaxi";

    // Runs table name
    private static final String TB_RUNS = "tb_runs";

    // Run Table Columns names
    private static final String KEY_RUN_DB_CODE = "code";
    private static final String KEY_RUN_NUMBER = "run_number";
    private static final String KEY_RUN_TYPE = "run_type";
    private static final String KEY_RUN_PAYMENT = "run_payment";
    private static final String KEY_CLIENT = "client";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ADDINFO = "addinfo";
    private static final String KEY_REC_TIME = "received_time";
    private static final String KEY_COL_TIME = "collected_time";
    private static final String KEY_FINISHED_TIME = "finished_time";
    private static final String KEY_REC_POS = "received_position";
    private static final String KEY_COL_POS = "collected_position";
    private static final String KEY_FINISHED_POS = "finished_position";
    private static final String KEY_RUN_STATUS = "run_status";
    /**
     * This is the only run column declared INTEGER; the others are TEXT. getRun and getRunData
     * read it with getInt.
     */
    private static final String KEY_RUN_CALL_STATUS = "run_call_status";

    // Msg table name
    private static final String TB_MSGS = "tb_msgs";

    // Msg Table Columns
    private static final String KEY_MSG_DB_CODE = "msg_code";
    /**
     * Declared INTEGER and separate from the autoincrement msg_code that every lookup and update
     * uses.
     */
    private static final String KEY_MSG_ID = "msg_id";
    private static final String KEY_MSG_TIME = "msg_time";
    private static final String KEY_MSG_POS = "msg_pos";
    /**
     * Holds read-state text: getUnreadedMsg counts rows where it equals UNREADED, and getAllMsgs
     * filters on whatever value the caller passes.
     */
    private static final String KEY_MSG_READED = "msg_readed";
    private static final String KEY_MSG_TYPE = "msg_type";
    private static final String KEY_MSG_RESPONSE = "msg_response";
    private static final String KEY_MSG_TEXT = "msg_text";

    // Column projections
    public String[] allCollumns = { KEY_RUN_DB_CODE , KEY_RUN_NUMBER ,
            KEY_RUN_TYPE , KEY_RUN_PAYMENT , KEY_CLIENT , KEY_ADDRESS , KEY_ADDINFO ,
            KEY_REC_TIME , KEY_COL_TIME , KEY_FINISHED_TIME , KEY_REC_POS , KEY_COL_POS ,
            KEY_FINISHED_POS , KEY_RUN_STATUS , KEY_RUN_CALL_STATUS};

    /**
     * The order of this array fixes the cursor indexes in getMsg: 0 code, 1 id, 2 time, 3
     * position, 4 read state, 5 type, 6 response, 7 text. Reordering it shifts every index there,
     * just as reordering allCollumns shifts those in getRun and getRunData.
     */
    public String[] allCollumnsMsg = { KEY_MSG_DB_CODE , KEY_MSG_ID ,
            KEY_MSG_TIME , KEY_MSG_POS , KEY_MSG_READED , KEY_MSG_TYPE , KEY_MSG_RESPONSE , KEY_MSG_TEXT};

    /**
     * A null CursorFactory selects the default cursor, and the file is only opened by the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // With INTEGER PRIMARY KEY AUTOINCREMENT, SQLite gives each new row a code larger than any
        // code used before in the table, even after deletions. The insert methods depend on this,
        // since they never put a code themselves.
        String CREATE_RUN_TABLE = "CREATE TABLE " + TB_RUNS + "("
                + KEY_RUN_DB_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_RUN_NUMBER + " TEXT,"
                + KEY_RUN_TYPE + " TEXT," + KEY_RUN_PAYMENT + " TEXT," + KEY_CLIENT + " TEXT,"
                + KEY_ADDRESS + " TEXT," + KEY_ADDINFO + " TEXT," + KEY_REC_TIME + " TEXT,"
                + KEY_COL_TIME + " TEXT," + KEY_FINISHED_TIME + " TEXT," + KEY_REC_POS + " TEXT,"
                + KEY_COL_POS + " TEXT," + KEY_FINISHED_POS + " TEXT," + KEY_RUN_STATUS + " TEXT,"
                + KEY_RUN_CALL_STATUS + " INTEGER" + ")";
        db.execSQL(CREATE_RUN_TABLE);

        String CREATE_MSG_TABLE = "CREATE TABLE " + TB_MSGS + "("
                + KEY_MSG_DB_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_MSG_ID + " INTEGER,"
                + KEY_MSG_TIME + " TEXT," + KEY_MSG_POS + " TEXT," + KEY_MSG_READED + " TEXT,"
                + KEY_MSG_TYPE + " TEXT," + KEY_MSG_RESPONSE + " TEXT," + KEY_MSG_TEXT + " TEXT" + ")";

        db.execSQL(CREATE_MSG_TABLE);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        Log.d("DB" , "DatabaseVersion Changed. Deleting Old Tables...");
        // The tables must be dropped before onCreate runs, because CREATE TABLE fails on a table
        // that already exists. This path discards all runs and messages whatever the old version
        // was.
        db.execSQL("DROP TABLE IF EXISTS " + TB_RUNS);
        db.execSQL("DROP TABLE IF EXISTS " + TB_MSGS);

        // Create tables again
        onCreate(db);
    }

    // Getting all Runs
    public Cursor getAllRuns(){
        // The cursor is returned open and is not closed here, because the caller reads rows from
        // it and must close it when done.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TB_RUNS , allCollumns ,null ,null,null,null,null);
    }

    // Adding new Run
    public void addRun(RunDatabase Run) {
        SQLiteDatabase db = this.getWritableDatabase();

        // KEY_RUN_DB_CODE is left out so that AUTOINCREMENT assigns the code. The new code is not
        // returned, but getActualRunCode can read the last row's code afterwards.
        ContentValues values = new ContentValues();
        values.put(KEY_RUN_NUMBER , Run.getRunNumber());
        values.put(KEY_RUN_TYPE , Run.getRunType());
        values.put(KEY_RUN_PAYMENT , Run.getRunPayment());
        values.put(KEY_CLIENT , Run.getRunClient());
        values.put(KEY_ADDRESS , Run.getRunAddress());
        values.put(KEY_ADDINFO , Run.getRunAddData());
        values.put(KEY_REC_TIME , Run.getRunRecTime());
        values.put(KEY_COL_TIME , Run.getRunColTime());
        values.put(KEY_FINISHED_TIME , Run.getRunFinishedTime());
        values.put(KEY_REC_POS , Run.getRunRecPos());
        values.put(KEY_COL_POS , Run.getRunColPos());
        values.put(KEY_FINISHED_POS , Run.getRunFinishedPos());
        values.put(KEY_RUN_STATUS , Run.getRunStatus());
        values.put(KEY_RUN_CALL_STATUS , Run.getRunCallStatus());

        // Inserting Row
        db.insert(TB_RUNS, null, values);
        // Each write opens and closes the connection on its own; the helper reopens it on the next
        // getReadableDatabase or getWritableDatabase call.
        db.close(); // Closing database connection
    }

    // Updating single Run
    public int updateRun(RunDatabase Run) {
        SQLiteDatabase db = this.getWritableDatabase();

        // All fourteen data columns are rewritten, so a field that is null on Run is stored as
        // NULL rather than keeping its old value.
        ContentValues values = new ContentValues();
        values.put(KEY_RUN_NUMBER , Run.getRunNumber());
        values.put(KEY_RUN_TYPE , Run.getRunType());
        values.put(KEY_RUN_PAYMENT , Run.getRunPayment());
        values.put(KEY_CLIENT , Run.getRunClient());
        values.put(KEY_ADDRESS , Run.getRunAddress());
        values.put(KEY_ADDINFO , Run.getRunAddData());
        values.put(KEY_REC_TIME , Run.getRunRecTime());
        values.put(KEY_COL_TIME , Run.getRunColTime());
        values.put(KEY_FINISHED_TIME , Run.getRunFinishedTime());
        values.put(KEY_REC_POS , Run.getRunRecPos());
        values.put(KEY_COL_POS , Run.getRunColPos());
        values.put(KEY_FINISHED_POS , Run.getRunFinishedPos());
        values.put(KEY_RUN_STATUS , Run.getRunStatus());
        values.put(KEY_RUN_CALL_STATUS , Run.getRunCallStatus());

        // updating row
        int result = db.update(TB_RUNS, values, KEY_RUN_DB_CODE + " = ?",
                new String[] { String.valueOf(Run.getCode()) });
        db.close();
        // Returns the number of rows changed: 1 when a row with Run.getCode() exists, 0 when none
        // does, since code is the primary key.
        return result;
    }

    // Getting single Run
    // Selects a specific code from the DBList
    public RunDatabase getRun(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TB_RUNS, allCollumns , KEY_RUN_DB_CODE+ " = " + id , null, null, null, null);
        // Precondition: a row with this code must exist, because the reads below expect the cursor
        // to be on a row.
        if (cursor != null)
            cursor.moveToFirst();

        // Indexes follow the order of allCollumns, from 0 (code) to 14 (call status); reordering
        // that array shifts every read below.
        RunDatabase AuxRun = new RunDatabase();
        AuxRun.setCode(cursor.getInt(0));
        AuxRun.setRunNumber(cursor.getString(1));
        AuxRun.setRunType(cursor.getString(2));
        AuxRun.setRunPayment(cursor.getString(3));
        AuxRun.setRunClient(cursor.getString(4));
        AuxRun.setRunAddress(cursor.getString(5));
        AuxRun.setRunAddData(cursor.getString(6));
        AuxRun.setRunRecTime(cursor.getString(7));
        AuxRun.setRunColTime(cursor.getString(8));
        AuxRun.setRunFinishedTime(cursor.getString(9));
        AuxRun.setRunRecPos(cursor.getString(10));
        AuxRun.setRunColPos(cursor.getString(11));
        AuxRun.setRunFinishedPos(cursor.getString(12));
        AuxRun.setRunStatus(cursor.getString(13));
        AuxRun.setRunCallStatus(cursor.getInt(14));

        cursor.close();
        db.close();
        return AuxRun;
    }

    /**
     * Builds a RunDataStorage instead of a RunDatabase from the same row, with the same
     * precondition as getRun that the code exists. The position columns 10 to 12 are not copied.
     */
    public RunDataStorage getRunData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TB_RUNS, allCollumns , KEY_RUN_DB_CODE+ " = " + id , null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        RunDataStorage AuxRun = new RunDataStorage(null , null);
        String AuxStatus;
        AuxRun.Code = cursor.getInt(0);
        // run_number is stored as TEXT but read with getLong, which relies on SQLite converting
        // the stored text to an integer.
        AuxRun.RunNumber = cursor.getLong(1);
        AuxRun.RunType = cursor.getString(2);
        AuxRun.RunPayment = cursor.getString(3);
        AuxRun.Client = cursor.getString(4);
        AuxRun.Address = cursor.getString(5);
        AuxRun.AdditionalInfo = cursor.getString(6);
        AuxRun.ReceivedTime = cursor.getString(7);
        AuxRun.CollectedTime = cursor.getString(8);
        AuxRun.FinishedTime = cursor.getString(9);
        AuxStatus = cursor.getString(13);
        // Maps the five known status texts to RunDataStorage constants; any other text, including
        // a variant in case or spacing, gives the literal 16. Calling equals requires the status
        // column to be non-null.
        if(AuxStatus.equals("ACEITA")){
            AuxRun.RunStatus = RunDataStorage.RUN_ACCEPTED;
        } else if (AuxStatus.equals("RECUSADA")){
            AuxRun.RunStatus = RunDataStorage.RUN_REJECTED;
        } else if (AuxStatus.equals("RECUSADA POR TIMEOUT")){
            AuxRun.RunStatus = RunDataStorage.RUN_TIMEOUT;
        } else if (AuxStatus.equals("CANCELADA PELA CENTRAL")){
            AuxRun.RunStatus = RunDataStorage.RUN_ABORTED_BY_BS;
        }else if (AuxStatus.equals("CANCELADA PELO CLIENTE")){
            AuxRun.RunStatus = RunDataStorage.RUN_ABORTED_BY_CL;
        } else {
            AuxRun.RunStatus = 16;
        }
        AuxRun.RunCallStatus =  cursor.getInt(14);

        cursor.close();
        db.close();
        return AuxRun;
    }

    /**
     * Counts rows by fetching the whole table and taking the cursor's row count. A SQLException is
     * logged and the preset 0 is returned, so 0 means either an empty table or a failed read.
     */
    public int getRunsCount() {
        int result = 0;
        String countQuery = "SELECT  * FROM " + TB_RUNS;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            } else {
                result = 0;
            }
            db.close();
        } catch (SQLException e) {
            Log.d( "Fodeu forte" , e.getStackTrace().toString());
        }
        return result;
    }

    /**
     * Does the same drop-and-recreate as onUpgrade, but on demand: every run and message is
     * removed, and because the AUTOINCREMENT tables are recreated, codes start again from the
     * beginning.
     */
    public void DeleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TB_RUNS);
        db.execSQL("DROP TABLE IF EXISTS " + TB_MSGS);
        onCreate(db);
    }

    /**
     * Returns column 0 (the code) of the last row that an unordered SELECT * yields, or -1 when
     * the table is empty or the cursor is null.
     */
    public int getActualRunCode(){
        int result;
        String countQuery = "SELECT  * FROM " + TB_RUNS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                result = cursor.getInt(0);

            } else {
                result = -1;
            }
            cursor.close();
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Message counterpart of getAllRuns: every message row in allCollumnsMsg order, returned open
     * for the caller to close.
     */
    public Cursor getAllMsg(){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TB_MSGS , allCollumnsMsg ,null ,null,null,null,null);
    }

    // Adding new Msg
    public void addMsg(MessageDatabase Msg) {
        SQLiteDatabase db = this.getWritableDatabase();

        // msg_code is omitted so that SQLite assigns it. The seven other columns are put in a
        // different order from the projection, which makes no difference to ContentValues.
        ContentValues values = new ContentValues();

        values.put(KEY_MSG_ID , Msg.getMsgID());
        values.put(KEY_MSG_POS , Msg.getMsgRecPos());
        values.put(KEY_MSG_READED , Msg.getMsgReaded());
        values.put(KEY_MSG_RESPONSE , Msg.getMsgResponse());
        values.put(KEY_MSG_TEXT, Msg.getMsgText());
        values.put(KEY_MSG_TIME , Msg.getMsgRecTime());
        values.put(KEY_MSG_TYPE , Msg.getMsgType());

        // Inserting Row
        db.insert(TB_MSGS, null, values);
        db.close(); // Closing database connection
    }

    // Updating single Msg
    public int updateMsg(MessageDatabase Msg) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Overwrites all seven data columns of the row whose msg_code equals Msg.getCode(); the
        // result is 1 on a match and 0 otherwise.
        ContentValues values = new ContentValues();

        values.put(KEY_MSG_ID , Msg.getMsgID());
        values.put(KEY_MSG_POS , Msg.getMsgRecPos());
        values.put(KEY_MSG_READED , Msg.getMsgReaded());
        values.put(KEY_MSG_RESPONSE , Msg.getMsgResponse());
        values.put(KEY_MSG_TEXT, Msg.getMsgText());
        values.put(KEY_MSG_TIME , Msg.getMsgRecTime());
        values.put(KEY_MSG_TYPE , Msg.getMsgType());

        // updating row
        int result = db.update(TB_MSGS, values, KEY_MSG_DB_CODE + " = ?",
                new String[] { String.valueOf(Msg.getCode()) });
        db.close();
        return result;
    }

    // Getting single Msg
    // Selects a specific code from the DBList
    public MessageDatabase getMsg(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Same lookup as getRun, with the same precondition that a message with this code exists.
        Cursor cursor = db.query(TB_MSGS, allCollumnsMsg, KEY_MSG_DB_CODE + " = " + id , null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        MessageDatabase AuxMsg = new MessageDatabase();
        AuxMsg.setCode(cursor.getInt(0));
        AuxMsg.setMsgID(cursor.getInt(1));
        AuxMsg.setMsgRecTime(cursor.getString(2));
        AuxMsg.setMsgRecPos(cursor.getString(3));
        AuxMsg.setMsgReaded(cursor.getString(4));
        AuxMsg.setMsgType(cursor.getString(5));
        AuxMsg.setMsgResponse(cursor.getString(6));
        AuxMsg.setMsgText(cursor.getString(7));

        cursor.close();
        db.close();
        return AuxMsg;
    }

    // Getting MSGs Count
    public int getMsgCount() {
        // Same whole-table count, with 0 on failure, as getRunsCount, applied to the message
        // table.
        int result = 0;
        String countQuery = "SELECT  * FROM " + TB_MSGS;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            } else {
                result = 0;
            }
            db.close();
        } catch (SQLException e) {
            Log.d( "Fodeu forte" , e.getStackTrace().toString());
        }
        return result;
    }

    /**
     * Last message code or -1, worked out the same way as getActualRunCode.
     */
    public int getActualMsgCode(){
        int result;
        String countQuery = "SELECT  * FROM " + TB_MSGS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                result = cursor.getInt(0);
            } else {
                result = -1;
            }
            cursor.close();
        } else {
            result = -1;
        }
        return result;
    }

    public int getUnreadedMsg(){
        int result;
        // UNREADED is bound as a parameter, so only exact matches count. COUNT(*) always returns
        // one row, so moveToFirst succeeds and an empty table gives 0; -1 comes only from a null
        // cursor.
        String countQuery = "SELECT count(*) FROM " + TB_MSGS + " WHERE " + KEY_MSG_READED + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(countQuery, new String[] {"UNREADED"});
        if(c!=null){
            c.moveToFirst();
            result = c.getInt(0);
            c.close();
        } else{
            result = -1;
        }
        return result;
    }

    /**
     * Returns an open cursor over the messages whose read state equals args exactly; for example,
     * getAllMsgs("UNREADED") yields the rows getUnreadedMsg counts. The caller must close it.
     */
    public Cursor getAllMsgs(String args){
        String valor[] = {args};
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(TB_MSGS , allCollumnsMsg ,KEY_MSG_READED + " = ?",valor ,null,null,null);
    }
}
