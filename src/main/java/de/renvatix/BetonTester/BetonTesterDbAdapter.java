/*
 * Wraps one SQLite database with three tables: Measure holds measurements with header fields and
 * raw data, Profile holds named profiles, and Segment holds profile segments linked by the profile
 * id in its _id column. open must run before any other call, because it sets mDb through the
 * nested SQLiteOpenHelper, which creates the tables on first use. createMeasureDB turns a
 * measurement header text into column values. The other methods insert, update, delete and query
 * rows by id and return row ids, flags, counts or cursors that the caller must close.
 */
package de.renvatix.BetonTester;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

/**
 * Primitiver Adapter für den Zugriff auf SQLite
 */
public class BetonTesterDbAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_ROWID_PROF = "_id";
    /**
     * KEY_ROWID_PROF equals KEY_ROWID, so either names the Profile key; in Segment, _id holds the
     * owning profile id while _ids is the segment's own key.
     */
    public static final String KEY_ROWID_SEG = "_ids";
    public static final String KEY_DATE = "meas_date";
    public static final String KEY_TIME = "meas_time";
    public static final String KEY_COMMENT = "comment";
	public static final String KEY_R1 = "r1";
	public static final String KEY_R2 = "r2";
	public static final String KEY_R3 = "r3";
	public static final String KEY_C1 = "c1";
	public static final String KEY_C2 = "c2";
	public static final String KEY_C3 = "c3";
	public static final String KEY_TORQUE= "torque";
    public static final String KEY_SN = "sn";
    public static final String KEY_SENSOR = "sensor";
    public static final String KEY_MEASURE = "measure";
	public static final String KEY_NAME_PROF = "name";
	/**
	 * Same column name as KEY_COMMENT, used for the Profile table.
	 */
	public static final String KEY_COMMENT_PROF = "comment";
	
    public static final String KEY_ENDIMP = "endimpulse";
    public static final String KEY_ENDTIME= "endtime";
    public static final String KEY_STARTPWM= "startPWM";
    public static final String KEY_ENDPWM= "endPWM";
    public static final String KEY_TYPE= "_type";
    
    
    private static final String TAG = "BetonTesterDbAdapter";

    /**
     * Datenbank Informationen
     */
    private static final String DATABASE_NAME = "BetonTester.db";
    
    /**
     * Indexes 0, 1 and 2 (Measure, Profile, Segment) are used throughout the class and must stay
     * in step with DATABASE_CREATE.
     */
    public static final String[] DATABASE_TABLE = {"Measure", "Profile","Segment"};
    
    /**
     * Raising this value makes onUpgrade drop and recreate every table on the next open, losing
     * all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The column order here fixes the indexes read by getProfile and getTextProfile: Segment is
     * _ids 0, _id 1, endimpulse 2, endtime 3, startPWM 4, endPWM 5, _type 6; Profile is _id 0,
     * name 1, comment 2.
     */
    private static final String[] DATABASE_CREATE = {
        "create table " + DATABASE_TABLE[0] + " (" +
        		KEY_ROWID + " integer primary key autoincrement, " + 
                KEY_DATE + " text, " +
                KEY_TIME + " text, " +
                KEY_COMMENT + " text, " +
                KEY_R1 + " integer, " +
                KEY_R2 + " integer, " +
                KEY_R3 + " integer, " +
                KEY_C1 + " integer, " +
                KEY_C2 + " integer, " +
                KEY_C3 + " integer, " +
                KEY_TORQUE + " real, " +
                KEY_SN + " text, " +
                KEY_SENSOR + " integer, " +
                KEY_MEASURE + " blob);",
            "create table " + DATABASE_TABLE[1] + " (" +
            		KEY_ROWID_PROF + " integer primary key autoincrement, " + 
                    KEY_NAME_PROF + " text, " +
                    KEY_COMMENT_PROF + " text );",
            "create table " + DATABASE_TABLE[2] + " (" +
            		KEY_ROWID_SEG + " integer primary key autoincrement, " + 
            		KEY_ROWID + " integer, " + 
            		KEY_ENDIMP + " integer, " +
            		KEY_ENDTIME + " integer, " +
                    KEY_STARTPWM + " integer, " +
                    KEY_ENDPWM + " integer, " +
                    KEY_TYPE + " integer );",
    			};
    
    private DatabaseHelper mDbHelper;
    /**
     * Public so callers can run their own queries; usable only between open and close.
     */
    public SQLiteDatabase mDb;
    private final Context mCtx;

    /**
     * SQLiteOpenHelper calls onCreate when the database file does not exist yet, and onUpgrade
     * when the stored version is lower than DATABASE_VERSION, both from getWritableDatabase in
     * open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs the statements in array order, one per table.
            for(int i=0; i<DATABASE_CREATE.length; i++){
            	db.execSQL(DATABASE_CREATE[i]);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops all tables (and all old data) and creates them again
            for(int i=0; i<DATABASE_TABLE.length; i++){
            	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE[i]);
            }
            // Recreating through onCreate keeps the schema identical to a fresh install.
            onCreate(db);
        }
    }    

    /**
     * Konstruktor
     */
    public BetonTesterDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Datenbank oeffnen (Beim ersten Oeffnen wird sie dann noch erzeugt
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public BetonTesterDbAdapter open() throws SQLException {
        // The helper is kept in a field so that close can release the database later.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closes the database opened by open; mDb must not be used afterwards.
        mDbHelper.close();
    }

    /**
     * Drops all three tables in the open database; this method does not recreate them.
     */
    public void delete() {
    	for(int i=0; i<DATABASE_TABLE.length; i++){
        	mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE[i]);
        }
    }

    /**
     * Parse the measurement header and store it together with the measurement
     * data as a new row.
     *
     * @param DBDataToParse the measurement header text
     * @param measdata the raw measurement data
     * @return rowId or -1 if failed
     */
    public long createMeasureDB(String DBDataToParse, byte[] measdata) {
    	// Each field is found by its tag and ends at the next given end character, and the value
    	// is the text in between. Exceptions from substring or parseInt on malformed text are not
    	// caught here, so no row is inserted in that case.
    	String startTag;
    	String endTag;
    	int posStart;
    	int posEnd;
    	
    	ContentValues initialValues = new ContentValues();

    	
    	startTag = ".";									// Text nach dem Datum
    	// The date is taken to begin two characters before the first dot, and eleven characters
    	// are copied. The time begins two characters before the first colon at or after that
    	// start, and nine characters are copied.
    	posStart = DBDataToParse.indexOf(startTag) - 2;	// Wir suchen den Beginn des Datums
    	endTag = ":";									// Text nach der Zeit
    	posEnd = DBDataToParse.indexOf(endTag, posStart) - 2;
    	initialValues.put(KEY_DATE, DBDataToParse.substring(posStart, posStart+11));
    	initialValues.put(KEY_TIME, DBDataToParse.substring(posEnd, posEnd+9));

    	startTag = "R1=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = " ";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	// Example: for the text "R1=250 C1=..." posStart lands just after R1=, posEnd on the
    	// following space, and parseInt gives 250.
    	initialValues.put(KEY_R1, Integer.parseInt(DBDataToParse.substring(posStart, posEnd)));
    	
    	startTag = "R2=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = " ";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	// R2 and R3 are put as text; SQLite's integer column affinity stores numeric text as an
    	// integer, while other text stays text.
    	initialValues.put(KEY_R2, DBDataToParse.substring(posStart, posEnd));

    	startTag = "R3=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	// R3 ends at a carriage return rather than a space.
    	endTag = "\r";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	initialValues.put(KEY_R3, DBDataToParse.substring(posStart, posEnd));

    	startTag = "C1=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = " ";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	// The C values are parsed as hexadecimal: "C1=1A " stores 26.
    	initialValues.put(KEY_C1, Integer.parseInt(DBDataToParse.substring(posStart, posEnd), 0x10));
    	
    	startTag = "C2=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = " ";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	initialValues.put(KEY_C2, Integer.parseInt(DBDataToParse.substring(posStart, posEnd), 0x10));

    	startTag = "C3=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = " ";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	initialValues.put(KEY_C3, Integer.parseInt(DBDataToParse.substring(posStart, posEnd), 0x10));

    	startTag = "TO=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = "\r";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	// Torque is put as text into a real column; SQLite converts numeric text such as 12.5 to a
    	// real.
    	initialValues.put(KEY_TORQUE, DBDataToParse.substring(posStart, posEnd));

    	startTag = "SN=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = "\r";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	initialValues.put(KEY_SN, DBDataToParse.substring(posStart, posEnd));

    	startTag = "SENSOR=";
    	posStart = DBDataToParse.indexOf(startTag) + startTag.length();
    	endTag = "\r";
    	posEnd = DBDataToParse.indexOf(endTag, posStart);
    	initialValues.put(KEY_SENSOR, Integer.parseInt(DBDataToParse.substring(posStart, posEnd)));

    	// The raw bytes go into the blob column unchanged.
    	initialValues.put(KEY_MEASURE, measdata);
    	
    	
        // insert returns the new row id, or -1 if SQLite rejects the row.
        return mDb.insert(DATABASE_TABLE[0], null, initialValues);
    }
    
    /**
     * Returns the new profile row id, which createProfileSegmentDB takes as prof_id.
     */
    public long createProfileDB(String ProfName, String Comment) {
    	ContentValues initialValues = new ContentValues();
    	
    	initialValues.put(KEY_NAME_PROF, ProfName);
    	initialValues.put(KEY_COMMENT_PROF, Comment);
    	return mDb.insert(DATABASE_TABLE[1], null, initialValues);
    }
    
    public long createProfileSegmentDB(long prof_id, int endImpulse, int AnzMilliSec, int startPwm, int endPwm, int typeFlg) {
        ContentValues initialValues = new ContentValues();
        // Stores the owning profile id in the Segment _id column, the link used by getProfile,
        // fetchSegments and deleteProfile.
        initialValues.put(KEY_ROWID, prof_id);
        initialValues.put(KEY_ENDIMP, endImpulse);
        initialValues.put(KEY_ENDTIME, AnzMilliSec);
        initialValues.put(KEY_STARTPWM, startPwm);
        initialValues.put(KEY_ENDPWM, endPwm);
        initialValues.put(KEY_TYPE, typeFlg);
        return mDb.insert(DATABASE_TABLE[2], null, initialValues);
    }
       
    /**
     * Delete the note with the given rowId
     *
     * @param rowId id of note to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteNote(long rowId) {

        return mDb.delete(DATABASE_TABLE[0], KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean deleteProfile(long rowId) {

        // Segments are deleted first. The result reflects only the Profile row, so a missing
        // profile still has its segments removed and returns false.
        mDb.delete(DATABASE_TABLE[2], KEY_ROWID + "=" + rowId, null);

        return mDb.delete(DATABASE_TABLE[1], KEY_ROWID + "=" + rowId, null) > 0;
  }
    

    /**
     * Copies up to nine segments of a profile into values in ascending segment id order, so values
     * needs at least nine rows of six ints; further rows are read but skipped. Each row gets
     * endimpulse, endtime, startPWM, endPWM, type and segment id. Returns the number filled, 0
     * when there are no segments.
     */
    public int getProfile (long prof_id, int[][] values) {
    	int cnt=0;
    	Cursor c = mDb.query(DATABASE_TABLE[2], null, KEY_ROWID + "=" + prof_id, null, null, null, KEY_ROWID_SEG);
        if (c.moveToFirst()) {
        	do {
        		if(cnt<=8) {
        			values[cnt][0] = c.getInt(2);
        			values[cnt][1] = c.getInt(3);
        			values[cnt][2] = c.getInt(4);
        			values[cnt][3] = c.getInt(5);
        			values[cnt][4] = c.getInt(6);
        			values[cnt][5] = c.getInt(0);
        			cnt++;
        		}
        		
        	} while (c.moveToNext());
        }
   		c.close();
   		return cnt;
    }
    
    /**
     * Writes the profile's name and comment into values[0] and values[1], so values needs length
     * two. Returns 1 when found, or 0 with values untouched.
     */
    public int getTextProfile (long prof_id, String[] values) {
    	int cnt = 0;
    	Cursor c = mDb.query(DATABASE_TABLE[1], null, KEY_ROWID + "=" + prof_id, null, null, null, null);
        if (c.moveToFirst()) {
        		values[0] = c.getString(1);
        		values[1] = c.getString(2);
    			cnt++;
        }
   		c.close();
   		return cnt;
    }
    
    /**
     * Keyed by the segment's own _ids, not by the profile id, and the owning profile stays as is;
     * true when a row changed.
     */
    public boolean updateProfileSegmentDB(long segId, int endImpulse, int AnzMilliSec, int startPwm, int endPwm, int typeFlg) {
    	ContentValues args = new ContentValues();

        args.put(KEY_ENDIMP, endImpulse);
        args.put(KEY_ENDTIME, AnzMilliSec);
        args.put(KEY_STARTPWM, startPwm);
        args.put(KEY_ENDPWM, endPwm);
        args.put(KEY_TYPE, typeFlg);
     
        return mDb.update(DATABASE_TABLE[2], args, KEY_ROWID_SEG + "=" + segId, null) > 0;

    }
    
    /**
     * Replaces name and comment of a profile; true only when that row existed.
     */
    public boolean updateProfileDB(long prof_id, String name, String comment) {
    	ContentValues args = new ContentValues();

        args.put(KEY_NAME_PROF, name);
        args.put(KEY_COMMENT_PROF, comment);
     
        return mDb.update(DATABASE_TABLE[1], args, KEY_ROWID + "=" + prof_id, null) > 0;

    }

    /**
     * Return a Cursor over the list of all notes in the database
     *
     * @return Cursor over all notes
     */
    public Cursor fetchAllNotes() {

        // Newest first by descending id, and only the list columns without the measurement blob.
        return mDb.query(DATABASE_TABLE[0], new String[] {KEY_ROWID, KEY_DATE,
                KEY_TIME, KEY_COMMENT}, null, null, null, null, KEY_ROWID+" DESC");
    }

    /**
     * Return a Cursor positioned at the note that matches the given rowId
     *
     * @param rowId id of note to retrieve
     * @return Cursor positioned to matching note, if found
     * @throws SQLException if note could not be found/retrieved
     */
    public Cursor fetchNote(long rowId) throws SQLException {
    	// The key is unique, so at most one row comes back. If none matches, moveToFirst leaves an
    	// empty cursor, so callers should check getCount or the moveToFirst result.
    	Cursor mCursor =
            mDb.query(true, DATABASE_TABLE[0], 
            		new String[] {KEY_ROWID,
                        KEY_DATE, KEY_TIME, KEY_COMMENT, KEY_MEASURE}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
            
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Like fetchNote but with every Measure column in table order, so fields can be read by their
     * KEY_ names.
     */
    public Cursor fetchMeasureAllFields(long rowId) throws SQLException {

        Cursor mCursor =
            mDb.query(DATABASE_TABLE[0], null, KEY_ROWID
                    + "=" + rowId, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchAllProfiles() {

        // Newest profile first.
        return mDb.query(DATABASE_TABLE[1], new String[] {KEY_ROWID, KEY_NAME_PROF, KEY_COMMENT_PROF}, null, null, null, null, KEY_ROWID + " DESC");
    }
    
    /**
     * All segments of profile id in ascending segment id order, positioned on the first, which is
     * the same order getProfile uses.
     */
    public Cursor fetchSegments(long id) throws SQLException {

        Cursor mCursor =
            mDb.query(DATABASE_TABLE[2], null, KEY_ROWID
                    + "=" + id, null, null, null, KEY_ROWID_SEG, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Update the comment of the measurement with the given rowId.
     *
     * @param rowId id of note to update
     * @param title not used
     * @param body new comment
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateNote(long rowId, String title, String body) {
        // Has the same effect as updateComment.
        ContentValues args = new ContentValues();
        args.put(KEY_COMMENT, body);

        return mDb.update(DATABASE_TABLE[0], args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateComment(long rowId, String comment) {
        ContentValues args = new ContentValues();
        args.put(KEY_COMMENT, comment);

        return mDb.update(DATABASE_TABLE[0], args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and gives false.
     */
    public boolean isExternalStorageAvail()
	{
	String state = Environment.getExternalStorageState();
	
	//--------------------------------------------------
	// we can read and write the media
	//--------------------------------------------------
	if(state.equals(Environment.MEDIA_MOUNTED))
		{
		return true;
		}

	return false;
	}
}
