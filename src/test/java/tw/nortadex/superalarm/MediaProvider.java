/*
 * Answers media-store queries from fixed tables. A URI whose path holds "internal" reads INTERNAL,
 * and any other reads EXTERNAL. The last segment "media" returns every row, while any other value
 * returns only the row with that _id. Each requested column is looked up in COLUMNS, and a name
 * not found there yields null. Writes change nothing.
 */
package tw.nortadex.superalarm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The phone's media library for the tests: two ringtones on internal storage and one music file
 * on external storage, answered for the columns that are asked for.
 */
public class MediaProvider extends ContentProvider {

	/**
	 * The order here is the column order of every row in INTERNAL and EXTERNAL.
	 */
	private static final String[] COLUMNS = { "_id", "_data", "title", "title_key", "duration" };
	private static final Object[][] INTERNAL = {
			{ 1, "/system/media/bell.ogg", "Bell", "bell", 30000 },
			{ 2, "/system/media/chime.ogg", "Chime", "chime", 125000 } };
	private static final Object[][] EXTERNAL = {
			{ 1, "/sdcard/Music/song.mp3", "Song", "song", 3725000 } };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// A null projection asks for every column.
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		String id = uri.getLastPathSegment();
		boolean internal = uri.getPathSegments().contains("internal");
		// Only the internal files are ringtones.
		if (!internal && selection != null && selection.contains("is_ringtone")) {
			return cursor;
		}
		for (Object[] row : internal ? INTERNAL : EXTERNAL) {
			if (!id.equals("media") && !id.equals(String.valueOf(row[0]))) {
				continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// Unknown column names map to index -1 and come back as null.
				int column = java.util.Arrays.asList(COLUMNS).indexOf(columns[i]);
				values[i] = column < 0 ? null : row[column];
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
