/*
 * Stores alarm records in the SuperAlarm SQLite table and converts them to and from HashMaps keyed
 * by names such as Time, Msg, Vibration and Enabled. Each method first fetches the database from
 * DBHelper.getDatabase and keeps it in the shared db field, which close() later closes. insert and
 * update turn a map into ContentValues, while get and getAll read cursor rows back through
 * getRecord, so the key-to-column pairs in these three places must stay in step.
 */
package tw.nortadex.superalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class HashMapDAO {
    private Context context;
    /**
     * Assigned only by the other methods, so close() must come after at least one of them or it
     * dereferences null.
     */
    private SQLiteDatabase db;

    public HashMapDAO(Context context) {
        this.context = context;
    }

    public void close() {
        db.close();
    }

    /**
     * Deletes every row, then resets the AUTOINCREMENT counter in sqlite_sequence so the next
     * inserted row gets _id 1 again.
     */
    public void clear() {
        db = DBHelper.getDatabase(context);
        // 刪除所有記錄
        db.delete("SuperAlarm", null, null);
        // 將id歸零
        db.execSQL("UPDATE sqlite_sequence SET seq=0 WHERE name='SuperAlarm'");
    }

    /**
     * Maps one alarm map onto the columns: Time becomes epoch milliseconds, Audio is stored
     * through toString, and the three boolean flags become 1 or 0. Time, Audio and those flags
     * must be present, since they are dereferenced or unboxed. Returns the new row id from
     * SQLiteDatabase.insert, or -1 on error.
     */
    private long insert(HashMap<String, Object> item) { // 新增一筆資料
        ContentValues cv = new ContentValues();
        cv.put("time", ((Calendar) item.get("Time")).getTimeInMillis());
        cv.put("validDay", (Integer) item.get("AvailableDay"));
        cv.put("msg", (String) item.get("Msg"));
        cv.put("audioType", (Integer) item.get("AudioType"));
        cv.put("audio", item.get("Audio").toString());
        cv.put("vibration", ((boolean) item.get("Vibration")) ? 1 : 0);
        cv.put("dismissType", (Integer) item.get("DismissType"));
        cv.put("difficulty", (Integer) item.get("Difficulty"));
        cv.put("difficultyReduce", ((boolean) item.get("DifficultyReduce")) ? 1 : 0);
        cv.put("mathType", (Integer) item.get("MathType"));
        cv.put("autoDismissDuration", (Integer) item.get("AutoDismissDuration"));
        cv.put("snoozeTime", (Integer) item.get("SnoozeTime"));
        cv.put("enabled", ((boolean) item.get("Enabled")) ? 1 : 0);

        db = DBHelper.getDatabase(context);
        return db.insert("SuperAlarm", null, cv);
    }

    /**
     * Judges success only by the table count: true when the count grew by exactly the list size.
     * An empty list returns true, and a failed row makes it false without saying which one.
     */
    public boolean insert(ArrayList<HashMap<String, Object>> itemList) { // 新增整個List
        int beforeInsert = getCount();
        for (HashMap<String, Object> item : itemList) {
            insert(item);
        }

        if (getCount() == beforeInsert+itemList.size())
            return true;
        else
            return false;
    }

    /**
     * Writes the same column mapping as insert over the row whose _id equals id. Returns true only
     * if at least one row changed, so an unknown id gives false.
     */
    public boolean update(int id, HashMap<String, Object> item) { // 修改一個項目
        ContentValues cv = new ContentValues();
        cv.put("time", ((Calendar) item.get("Time")).getTimeInMillis());
        cv.put("validDay", (Integer) item.get("AvailableDay"));
        cv.put("msg", (String) item.get("Msg"));
        cv.put("audioType", (Integer) item.get("AudioType"));
        cv.put("audio", item.get("Audio").toString());
        cv.put("vibration", ((boolean) item.get("Vibration")) ? 1 : 0);
        cv.put("dismissType", (Integer) item.get("DismissType"));
        cv.put("difficulty", (Integer) item.get("Difficulty"));
        cv.put("difficultyReduce", ((boolean) item.get("DifficultyReduce")) ? 1 : 0);
        cv.put("mathType", (Integer) item.get("MathType"));
        cv.put("autoDismissDuration", (Integer) item.get("AutoDismissDuration"));
        cv.put("snoozeTime", (Integer) item.get("SnoozeTime"));
        cv.put("enabled", ((boolean) item.get("Enabled")) ? 1 : 0);

        db = DBHelper.getDatabase(context);
        return db.update("SuperAlarm", cv, "_id=" + id, null) > 0;
    }

    /**
     * Returns an empty map, not null, when no row has this _id, so a miss shows up as isEmpty.
     */
    public HashMap<String, Object> get(int id) { // 取得指定編號的資料物件
        HashMap<String, Object> hashMap = new HashMap<>();
        db = DBHelper.getDatabase(context);
        Cursor result = db.query("SuperAlarm", null, "_id=" + id, null, null, null, null, null);
        if (result.moveToFirst()) {
            hashMap = getRecord(result);
        }
        result.close();
        return hashMap;
    }

    /**
     * Reads the row the cursor currently points at and neither moves nor closes the cursor, which
     * stays the caller's job. Flags read as true only for a stored 1.
     */
    private HashMap<String, Object> getRecord(Cursor cursor) { // 把目前指到的資料轉成HashMap
        // 準備回傳結果
        HashMap<String, Object> hashMap = new HashMap<>();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("time")));
        hashMap.put("Time", cal);
        hashMap.put("AvailableDay", cursor.getInt(cursor.getColumnIndex("validDay")));
        hashMap.put("Msg", cursor.getString(cursor.getColumnIndex("msg")));
        hashMap.put("AudioType", cursor.getInt(cursor.getColumnIndex("audioType")));
        // If parsing the stored audio string throws, Audio falls back to Uri.EMPTY so the rest of
        // the record still loads.
        try {
            hashMap.put("Audio", Uri.parse(cursor.getString(cursor.getColumnIndex("audio"))));
        } catch (Exception e) {
            hashMap.put("Audio", Uri.EMPTY);
        }
        hashMap.put("Vibration", cursor.getInt(cursor.getColumnIndex("vibration")) == 1);
        hashMap.put("DismissType", cursor.getInt(cursor.getColumnIndex("dismissType")));
        hashMap.put("Difficulty", cursor.getInt(cursor.getColumnIndex("difficulty")));
        hashMap.put("DifficultyReduce", cursor.getInt(cursor.getColumnIndex("difficultyReduce")) == 1);
        hashMap.put("MathType", cursor.getInt(cursor.getColumnIndex("mathType")));
        hashMap.put("AutoDismissDuration", cursor.getInt(cursor.getColumnIndex("autoDismissDuration")));
        hashMap.put("SnoozeTime", cursor.getInt(cursor.getColumnIndex("snoozeTime")));
        hashMap.put("Enabled", cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
        return hashMap;
    }

    public ArrayList<HashMap<String, Object>> getAll() { // 取得完整ArrayList
        ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();
        db = DBHelper.getDatabase(context);
        // No ordering is passed, so the list comes back in whatever order SQLite returns, not a
        // sorted one.
        Cursor result = db.query("SuperAlarm", null, null, null, null, null, null, null);
        while (result.moveToNext()) {
            HashMap<String, Object> item = getRecord(result);
            itemList.add(item);
        }
        result.close();
        return itemList;
    }

    public int getCount() { // 取得記錄數量
        int result=0;
        db = DBHelper.getDatabase(context);
        String sql="SELECT COUNT(*) FROM SuperAlarm";
        // COUNT(*) yields one row; if moveToNext finds none, result stays 0.
        Cursor c=db.rawQuery(sql, null);
        if (c.moveToNext())
            // 取得第1個欄位
            result=c.getInt(0);
        c.close();

        // 回傳結果
        return result;
    }

    /**
     * Inserts one alarm with default settings: the current time, the system default ringtone,
     * vibration on and the alarm disabled. The new row id is not returned.
     */
    public void createNewData() {
        ContentValues cv = new ContentValues();
        cv.put("time", Calendar.getInstance().getTimeInMillis());
        cv.put("validDay", 128);
        cv.put("msg", "");
        cv.put("audioType", 1);
        cv.put("audio", Settings.System.DEFAULT_RINGTONE_URI.toString());
        cv.put("vibration", 1);
        cv.put("dismissType", 0);
        cv.put("difficulty", 2);
        cv.put("difficultyReduce", 0);
        cv.put("mathType", 3);
        cv.put("autoDismissDuration", 0);  // 不自動關閉
        cv.put("snoozeTime", 0);  // 不貪睡
        cv.put("enabled", 0);
        db = DBHelper.getDatabase(context);
        db.insert("SuperAlarm", null, cv);
    }
}
