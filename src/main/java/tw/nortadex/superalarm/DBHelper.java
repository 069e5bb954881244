/*
 * Owns the SQLite file holding the SuperAlarm table, one row per alarm with its time, valid days,
 * message, sound, dismissal and snooze settings. getDatabase lazily opens one writable connection,
 * keeps it in a static field and reopens it once closed. A fresh install gets CREATE_TABLE, and
 * older versions are migrated step by step in onUpgrade.
 */
package tw.nortadex.superalarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "SuperAlarm";
	/**
	 * The column list and order must match the table rebuilt by the version 5 step of onUpgrade.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE SuperAlarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, validDay INTEGER, msg TEXT, audioType INTEGER, audio TEXT, vibration INTEGER, dismissType INTEGER, difficulty INTEGER, difficultyReduce INTEGER, mathType INTEGER, autoDismissDuration INTEGER, snoozeTime INTEGER, enabled INTEGER);";

	private static SQLiteDatabase database;
	private static final int _DBVersion = 6;
	private static final String _DBName = "SuperAlarm.db";

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
					int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	public static SQLiteDatabase getDatabase(Context context) {
		if (database == null || !database.isOpen()) {
			database = new DBHelper(context, _DBName, null, _DBVersion).getWritableDatabase();
		}

		return database;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			boolean success;
			// upgrade one version per transaction
			while (newVersion >oldVersion){
				db.beginTransaction();
				success = false;
				switch (oldVersion) {
				case 1:
					db.execSQL("UPDATE SuperAlarm SET validDay = 128");
					oldVersion++;
					success = true;
					break;
				case 2:
					db.execSQL("UPDATE SuperAlarm SET validDay = 128");
					oldVersion++;
					success = true;
					break;
				case 3:
					// Existing rows get fixed values: mathType 3 enables both extra problem types,
					// and difficultyReduce 0 leaves easing off.
					db.execSQL("ALTER TABLE SuperAlarm ADD COLUMN mathType INTEGER;");
					db.execSQL("UPDATE SuperAlarm SET mathType = 3;");
					oldVersion++;
					success = true;
					break;
				case 4:
					db.execSQL("ALTER TABLE SuperAlarm ADD COLUMN difficultyReduce INTEGER;");
					db.execSQL("UPDATE SuperAlarm SET difficultyReduce = 0;");
					oldVersion++;
					success = true;
					break;
				case 5:
					// ADD COLUMN appends at the end, so after steps 3 and 4 the column order
					// differs from CREATE_TABLE. This step copies rows out by explicit column
					// names and recreates the table in CREATE_TABLE order.
					db.execSQL("CREATE TEMPORARY TABLE backup (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, validDay INTEGER, msg TEXT, audioType INTEGER, audio TEXT, vibration INTEGER, dismissType INTEGER, difficulty INTEGER, difficultyReduce INTEGER, mathType INTEGER, autoDismissDuration INTEGER, snoozeTime INTEGER, enabled INTEGER);");
					db.execSQL("INSERT INTO backup SELECT _id,time,validDay,msg,audioType,audio,vibration,dismissType,difficulty,difficultyReduce,mathType,autoDismissDuration,snoozeTime,enabled FROM SuperAlarm;");
					db.execSQL("DROP TABLE SuperAlarm;");
					db.execSQL("CREATE TABLE SuperAlarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, validDay INTEGER, msg TEXT, audioType INTEGER, audio TEXT, vibration INTEGER, dismissType INTEGER, difficulty INTEGER, difficultyReduce INTEGER, mathType INTEGER, autoDismissDuration INTEGER, snoozeTime INTEGER, enabled INTEGER);");
					db.execSQL("INSERT INTO SuperAlarm SELECT _id,time,validDay,msg,audioType,audio,vibration,dismissType,difficulty,difficultyReduce,mathType,autoDismissDuration,snoozeTime,enabled FROM backup;");
					db.execSQL("DROP TABLE backup;");
					oldVersion++;
					success = true;
					break;
				}
				if (success) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
		} else {
			onCreate(db);
		}
	}
}
