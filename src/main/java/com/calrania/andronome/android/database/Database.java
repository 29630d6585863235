package com.calrania.andronome.android.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database class for song info.
 */
public class Database extends SQLiteOpenHelper {

	public static final String ID = "_id";
	public static final String PLAYLIST_TITLE = "playlist_title";

	// Database meta
	public static final Object mFileLock = new Object();
	/**
	 * Raising this number runs onUpgrade, which destroys all stored songs and playlists.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "andronome";

	private static final String SONG_TABLE_NAME = "songs";
	private static final String SONG_ID = "song_id";
	private static final String SONG_TITLE = "song_title";
	private static final String TEMPO = "tempo";
	private static final String BEATS = "beats";
	private static final String SUBDIVISION = "subdivision";
	private static final String LOCKED = "locked";
	private static final String SONG_TABLE_CREATE =
			"CREATE TABLE " + SONG_TABLE_NAME + " (" +
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					SONG_TITLE + " TEXT NOT NULL, " +
					TEMPO + " INTEGER, " +
					BEATS + " INTEGER, " +
					SUBDIVISION + " INTEGER, " +
					LOCKED + " INTEGER);";            // Boolean value (0 = false, 1 = true)

	private static final String PLAYLIST_TABLE_NAME = "playlists";
	private static final String PLAYLIST_ID = "playlist_id";
	private static final String PLAYLIST_TABLE_CREATE =
			"CREATE TABLE " + PLAYLIST_TABLE_NAME + " (" +
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					PLAYLIST_TITLE + " TEXT NOT NULL);";

	private static final String PLAYLIST_SONG_TABLE_NAME = "playlist_song_relations";
	private static final String ORDER = "order_nr";
	/**
	 * No key on this table: one song can appear several times in a playlist. Only order_nr tells
	 * those entries apart, so deletes and moves match on it too.
	 */
	private static final String PLAYLIST_SONG_TABLE_CREATE =
			"CREATE TABLE " + PLAYLIST_SONG_TABLE_NAME + " (" +
					PLAYLIST_ID + " INTEGER NOT NULL, " +
					SONG_ID     + " INTEGER NOT NULL, " +
					ORDER       + " INTEGER NOT NULL);";

	// Context
	private final Context mContext;

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		check();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Opens and closes the database once, so the file is created or upgraded if needed.
	 */
	private void check() {
		// Opening once runs onCreate or onUpgrade at construction rather than at the first query.
		synchronized (mFileLock) {
			SQLiteDatabase db = getReadableDatabase();
			db.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SONG_TABLE_CREATE);
		db.execSQL(PLAYLIST_TABLE_CREATE);
		db.execSQL(PLAYLIST_SONG_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The content is not copied from the old DB
		Log.w("Andronome database", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Any version change drops every table; nothing is migrated.
		db.execSQL("DROP TABLE IF EXISTS " + SONG_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_SONG_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Creates a song if it does not already exist
	 *
	 * @param title Song title
	 * @param tempo Song tempo
	 * @param beats Song beats per measure
	 * @param subdivision Song subdivision
	 * @return The song's id in the database
	 */
	public long addSong(String title, Integer tempo, Integer beats, Integer subdivision, Boolean locked) {
		// Looks for an exact, case-sensitive title match. When the song exists, the other
		// arguments are ignored. insert returns -1 if the row could not be written.
		long id;
		Cursor c = getSongCursor(title);
		if (c.moveToFirst())
			// Song exists, return id
			id = getSongId(c);
		else
			// Song does not exist, add it and return new id
			id = insert(SONG_TABLE_NAME, null, songValues(title, tempo, beats, subdivision, locked));
		c.close();
		return id;
	}

	/**
	 * Updates a song of the requested ID with the new data.
	 *
	 * @param id Song id
	 * @param title Song title
	 * @param tempo Song tempo
	 * @param beats Song beats per measure
	 * @param subdivision Song subdivision
	 * @return The song's id in the database
	 */
	public long updateSong(long id, String title, Integer tempo, Integer beats, Integer subdivision, Boolean locked) {
		// A null argument leaves its column unchanged, because songValues omits it. At least one
		// argument must be non-null, or the update has no values to set.
		update(SONG_TABLE_NAME, songValues(title, tempo, beats, subdivision, locked), ID + "=" + id, null);
		return id;
	}

	public long setSongTitle(long id, String title) {
		return updateSong(id, title, null, null, null, null);
	}

	public long setTempo(long id, Integer tempo) {
		return updateSong(id, null, tempo, null, null, null);
	}

	public long setBeats(long id, Integer beats) {
		return updateSong(id, null, null, beats, null, null);
	}

	public long setSubdivision(long id, Integer subdivision) {
		return updateSong(id, null, null, null, subdivision, null);
	}

	public long setLocked(long id, Boolean locked) {
		return updateSong(id, null, null, null, null, locked);
	}

	public void deleteSong(Long songId) {
		delete(SONG_TABLE_NAME, ID + "=" + songId, null);
	}

	/**
	 * The cursor moves to a neighbour: the previous row, or the next one when on the first row. On
	 * a single row it stays put, newSongId equals songId, and nothing is deleted. Relation rows
	 * for the song are left; the joins in the playlist queries skip them.
	 */
	public Cursor deleteSong(Cursor cursor) {
		long playlistId = getPlaylistId(cursor);
		long songId = getSongId(cursor);

		if (!cursor.isFirst())
			cursor.moveToPrevious();
		else if (!cursor.isLast())
			cursor.moveToNext();
		long newSongId = getSongId(cursor);

		//Don't delete the song if this is the last one in the queue
		if (newSongId != songId)
			deleteSong(songId);
		return getSongCursor(playlistId, newSongId);
	}

	/**
	 * Creates a playlist if it does not already exist
	 *
	 * @param title Playlist title
	 * @return The playlist's id in the database
	 */
	public long addPlaylist(String title) {
		// LIKE makes the lookup case-insensitive for ASCII letters, and % or _ in a title act as
		// wildcards.
		long id;
		Cursor c = getPlaylistCursor(title);
		if (c.moveToFirst())
			// Playlist exists, return id
			id = getId(c);
		else
			// Playlist does not exist, add it and return new id
			id = insert(PLAYLIST_TABLE_NAME, null, playlistValues(title));
		c.close();
		return id;
	}

	/**
	 * Null, 0 and -1 stand for all songs, which have no stored order, so they are returned
	 * untouched.
	 */
	public Long sortPlaylist(Long playlistId) {
		if (null == playlistId || 0 == playlistId || -1 == playlistId)
			return playlistId;

		//Reset order numbers
		ContentValues cv = new ContentValues();
		// Every order is first reset to 0. The update below then matches one row by its rowid, so
		// a song that appears twice gets a number for each entry. Example: titles Alpha and Beta
		// get orders 1 and 2.
		cv.put(ORDER, 0);
		update(PLAYLIST_SONG_TABLE_NAME, cv, PLAYLIST_ID + "=" + playlistId, null);

		Cursor sc = rawQuery("SELECT "+SONG_ID+","+PLAYLIST_ID+","+SONG_TITLE+","+PLAYLIST_SONG_TABLE_NAME+".rowid"+
				" FROM "+SONG_TABLE_NAME+" JOIN "+PLAYLIST_SONG_TABLE_NAME+" ON "+SONG_TABLE_NAME+"."+ID+"="+SONG_ID+
				" WHERE "+PLAYLIST_ID+"="+playlistId+
				" ORDER BY "+SONG_TITLE+" COLLATE NOCASE", null);
		sc.moveToFirst();
		long i = 1;
		while (!sc.isAfterLast()) {
			cv.put(ORDER, i);
			update(PLAYLIST_SONG_TABLE_NAME, cv, PLAYLIST_ID + "=" + playlistId + " AND " + SONG_ID + "=" + getSongId(sc) + " AND " + ORDER + "=0 AND rowid=?", new String[]{sc.getString(3)});
			sc.moveToNext();
			++i;
		}
		sc.close();

		return playlistId;
	}

	public Long updatePlaylist(Long id, String title) {
		update(PLAYLIST_TABLE_NAME, playlistValues(title), ID + "=" + id, null);
		return id;
	}

	public void deletePlaylist(Long id) {
		//All relations related to this playlist are deleted (but the songs will still exist)
		delete(PLAYLIST_SONG_TABLE_NAME, PLAYLIST_ID + "=" + id, null);

		// The playlist is deleted
		delete(PLAYLIST_TABLE_NAME, ID + "=" + id, null);
	}

	/**
	 * Deletes only songs that are in this playlist and in no other. It must run before
	 * deletePlaylist, because both subqueries read the relation rows.
	 */
	public void deletePlaylistAndSongs(Long id) {
		//All songs associated with the playlist will be deleted (if they're not part of any other playlist)
		delete(SONG_TABLE_NAME,
				ID +" IN ( SELECT DISTINCT "+SONG_ID+" FROM "+PLAYLIST_SONG_TABLE_NAME+" WHERE "+PLAYLIST_ID+"="+id+" ) AND "+
						ID +" NOT IN ( SELECT DISTINCT "+SONG_ID+" FROM "+PLAYLIST_SONG_TABLE_NAME+" WHERE "+PLAYLIST_ID+"!="+id+" )",
				null);

		deletePlaylist(id);
	}

	/**
	 * A null order appends the song after the current last entry.
	 */
	public void addSongToPlaylist(Long playlistId, Long songId, Long order) {
		ContentValues cv = new ContentValues();
		cv.put(PLAYLIST_ID, playlistId);
		cv.put(SONG_ID, songId);
		if (null != order)
			cv.put(ORDER, order);
		else
			cv.put(ORDER, nextOrderNumber(playlistId));
		insert(PLAYLIST_SONG_TABLE_NAME, null, cv);
	}

	public void deleteSongFromPlaylist(Long playlistId, Long songId, Double order) {
		delete(PLAYLIST_SONG_TABLE_NAME, PLAYLIST_ID + "=" + playlistId + " AND " + SONG_ID + "=" + songId + " AND " + ORDER + "=" + order, null);
	}

	/**
	 * Unlike deleteSong(Cursor), this removes the entry even when it is the only row. Only the
	 * entry with this exact order is removed, not other copies of the song.
	 */
	public Cursor deleteSongFromPlaylist(Cursor cursor) {
		long playlistId = getPlaylistId(cursor);
		double order = getOrder(cursor);
		long songId = getSongId(cursor);

		if (!cursor.isFirst())
			cursor.moveToPrevious();
		else if (!cursor.isLast())
			cursor.moveToNext();
		long newSongId = getSongId(cursor);

		deleteSongFromPlaylist(playlistId, songId, order);
		return getSongCursor(playlistId, newSongId);
	}

	/**
	 * Orders are doubles, so a moved entry can sit between two neighbours, e.g. 2.5 between 2 and
	 * 3. The INTEGER column then holds such values as REAL.
	 */
	public void moveSongInPlaylist(Long playlistId, Long songId, Double oldOrder, Double newOrder) {
		String where = PLAYLIST_ID + "=? AND " + SONG_ID + "=? AND " + ORDER + "=?";
		String[] args = {playlistId.toString(), songId.toString(), oldOrder.toString()};
		ContentValues cv = new ContentValues();
		cv.put(PLAYLIST_ID, playlistId);
		cv.put(SONG_ID, songId);
		cv.put(ORDER, newOrder);
		update(PLAYLIST_SONG_TABLE_NAME,cv,where,args);
	}


	/**
	 * Gets a cursor that can later be moved and read to extract playlist info.
	 * The cursor must be cleaned up by its parent adapter.
	 *
	 * @return A cursor to the playlist database row
	 */
	public Cursor getPlaylistCursor() {
		return query(PLAYLIST_TABLE_NAME, new String[]{ID, PLAYLIST_TITLE}, null, null, null, null, PLAYLIST_TITLE);
	}

	private Cursor getPlaylistCursor(String title) {
		return rawQuery("SELECT " + ID + " FROM " + PLAYLIST_TABLE_NAME + " WHERE " + PLAYLIST_TITLE + " LIKE ?", new String[]{title.replace("\"", "")});
	}

	/**
	 * Gets a cursor that will point to the song with the same ID as the value specified, if in the cursor.
	 * If not in the cursor the first position will be returned.
	 *
	 * @param playlistId Playlist id.
	 * @return Cursor pointing to the same song as before, if in the cursor, otherwise the first position in the cursor.
	 */
	public Cursor getSongCursor(Long playlistId, Long songId) {
		// Linear scan for songId. When it is not found, or songId is null, 0 or -1, the cursor is
		// left on the first row.
		Cursor c;
		if (null == playlistId || 0 == playlistId || -1 == playlistId)
			c = getSongCursor();
		else
			c = getSongCursor(playlistId);

		if (null != songId && 0 != songId && -1 != songId) {
			// Search cursor
			int songIdColumnIndex = c.getColumnIndexOrThrow(SONG_ID);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (c.getLong(songIdColumnIndex) == songId)
					return c;
				else
					c.moveToNext();
			}
			// Didn't find the requested song in the cursor
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Gets a cursor that can later be moved and read to extract song info.
	 * The cursor must be cleaned up by its parent adapter.
	 *
	 * @param playlistId Playlist id.
	 * @return A cursor to query the current playlist
	 */
	public Cursor getSongCursor(Long playlistId) {
		Cursor c;
		if (null == playlistId || 0 == playlistId || -1 == playlistId) {
			c = getSongCursor();
		} else {
			// song_id is aliased to _id for CursorAdapter, so _id is not unique when a song
			// repeats in the playlist. The join on playlists drops rows whose playlist no longer
			// exists.
			c = rawQuery("SELECT " + SONG_ID + " AS " + ID + "," + ORDER + "," + SONG_ID + "," + PLAYLIST_ID + "," + SONG_TITLE + "," + TEMPO + "," + BEATS + "," + SUBDIVISION + "," + LOCKED +
					" FROM " + SONG_TABLE_NAME + " JOIN " + PLAYLIST_SONG_TABLE_NAME + " ON " + SONG_TABLE_NAME + "." + ID + "=" + SONG_ID + " JOIN " + PLAYLIST_TABLE_NAME + " ON " + PLAYLIST_ID + "=" + PLAYLIST_TABLE_NAME + "." + ID +
					" WHERE " + PLAYLIST_ID + "=" + playlistId +
					" ORDER BY " + ORDER, null);
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getSongCursor() {
		// A constant playlist_id of 0 marks rows as belonging to the all-songs list. There is no
		// order_nr column, so getOrder returns 0.0 for these rows.
		Cursor c = rawQuery("SELECT " + SONG_TABLE_NAME+"."+ID + " AS " + ID + "," + SONG_TABLE_NAME+"."+ID + " AS " + SONG_ID + ",0 AS " + PLAYLIST_ID + "," + SONG_TITLE + "," + TEMPO + "," + BEATS + "," + SUBDIVISION + "," + LOCKED +
				" FROM " + SONG_TABLE_NAME +
				" ORDER BY " + SONG_TITLE + " COLLATE NOCASE", null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Used to check if a song already exists. Double quotes are removed from the title, as they
	 * are when a song is stored.
	 *
	 * @param title Song title.
	 * @return A cursor to query the current song
	 */
	public Cursor getSongCursor(String title) {
		// A null title becomes the text "null" through String.valueOf.
		return rawQuery("SELECT " + SONG_TABLE_NAME+"."+ID + " AS " + ID + "," + SONG_TABLE_NAME+"."+ID + " AS " + SONG_ID + ",0 AS " + PLAYLIST_ID + "," +SONG_TITLE + "," + TEMPO + "," + BEATS + "," + SUBDIVISION + "," + LOCKED +
				" FROM " + SONG_TABLE_NAME +
				" WHERE " + SONG_TITLE + "=?", new String[]{String.valueOf(title).replace("\"", "")});
	}

	/**
	 * Gets a cursor that can later be moved and read to extract song info.
	 * The cursor must be cleaned up by its adapter.
	 * The query is matched anywhere in the song title.
	 *
	 * @param query Query string.
	 * @param playlistId Playlist id.
	 * @return A cursor to query the current playlist limited by the query string
	 */
	public Cursor findSongCursor(String query, Long playlistId) {

		// The two SearchManager aliases let this cursor feed search suggestions. % and _ in the
		// query act as LIKE wildcards.
		return rawQuery("SELECT " + SONG_TABLE_NAME+"."+ID + " AS " + ID + "," + SONG_TABLE_NAME+"."+ID + " AS " + SONG_ID + "," + PLAYLIST_ID + "," + SONG_TITLE + "," + TEMPO + "," + BEATS + "," + SUBDIVISION + "," + LOCKED +
						"," + SONG_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 +
						"," + SONG_TABLE_NAME+"."+ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA +
				" FROM " + SONG_TABLE_NAME + " JOIN " + PLAYLIST_SONG_TABLE_NAME + " ON " + SONG_TABLE_NAME + "." + ID + "=" + SONG_ID + " JOIN " + PLAYLIST_TABLE_NAME + " ON " + PLAYLIST_ID + "=" + PLAYLIST_TABLE_NAME + "." + ID +
				" WHERE " + PLAYLIST_ID + "=" + playlistId +
				" AND " + SONG_TITLE + " LIKE ?" +
				" ORDER BY " + SONG_TITLE + " COLLATE NOCASE",
				new String[]{"%"+query+"%"});
	}

	/**
	 * Gets a cursor that can later be moved and read to extract song info.
	 * The cursor must be cleaned up by its adapter.
	 * The query is matched anywhere in the song title.
	 * This will find songs in all playlists.
	 *
	 * @param query Query string.
	 * @return A cursor to query the current playlist limited by the query string
	 */
	public Cursor findSongCursor(String query) {

		// There is no playlist_id column, so getPlaylistId returns 0 for these rows.
		return rawQuery("SELECT " + SONG_TABLE_NAME+"."+ID + " AS " + ID + "," + SONG_TABLE_NAME+"."+ID + " AS " + SONG_ID + "," + SONG_TITLE + "," + TEMPO + "," + BEATS + "," + SUBDIVISION + "," + LOCKED +
						"," + SONG_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 +
						"," + SONG_TABLE_NAME+"."+ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA +
				" FROM " + SONG_TABLE_NAME +
				" WHERE " + SONG_TITLE + " LIKE ?" +
				" ORDER BY " + SONG_TITLE + " COLLATE NOCASE",
				new String[]{"%"+query+"%"});
	}

	/**
	 * These getters never throw. They return def when the column is missing, the cursor is off a
	 * row, or the value is NULL.
	 */
	private String get(Cursor cursor, String name, String def) {
		try {
			int index = cursor.getColumnIndexOrThrow(name);
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isNull(index))
				return cursor.getString(index);
		} catch (Exception e) {
			return def;
		}
		return def;
	}

	private long get(Cursor cursor, String name, long def) {
		try {
			int index = cursor.getColumnIndexOrThrow(name);
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isNull(index))
				return cursor.getLong(index);
		} catch (Exception e) {
			return def;
		}
		return def;
	}

	private double get(Cursor cursor, String name, double def) {
		try {
			int index = cursor.getColumnIndexOrThrow(name);
			if (!cursor.isAfterLast() && !cursor.isBeforeFirst() && !cursor.isNull(index))
				return cursor.getDouble(index);
		} catch (Exception e) {
			return def;
		}
		return def;
	}

	/**
	 * Gets the playlist title for the requested id.
	 *
	 * @param id Playlist id.
	 * @return Playlist title or an empty string if the playlist is missing.
	 */
	public String getPlaylistTitle(Long id) {
		if (null != id && 0 != id && -1 != id) {
			Cursor c = query(PLAYLIST_TABLE_NAME, new String[]{ID, PLAYLIST_TITLE}, ID + "=\"" + id + "\"", null, null, null, null);
			String title = c.moveToFirst() ? get(c, PLAYLIST_TITLE, "") : "";
			c.close();
			return title;
		}
		return "";
	}

	/**
	 * Gets the id from the current row
	 *
	 * @param c Cursor pointing to the row to get id from.
	 * @return ID that the cursor is pointing to
	 */
	public long getId(Cursor c) {
		return get(c, ID, 0);
	}

	/**
	 * Gets the song ID from the current row
	 *
	 * @param c Cursor pointing to the row to get the song id from.
	 * @return Song ID that the cursor is pointing to
	 */
	public long getSongId(Cursor c) {
		return get(c, SONG_ID, 0);
	}

	/**
	 * Gets the playlist ID from the current row
	 *
	 * @param c Cursor pointing to the row to get the playlist id from.
	 * @return Playlist ID that the cursor is pointing to
	 */
	public long getPlaylistId(Cursor c) {
		return get(c, PLAYLIST_ID, 0);
	}

	/**
	 * Gets the order number from the current row
	 *
	 * @param c Cursor pointing to the row to get the order number from.
	 * @return Order number that the cursor is pointing to
	 */
	public double getOrder(Cursor c) {
		return get(c, ORDER, 0.0);
	}

	/**
	 * Gets the song title from the current row
	 *
	 * @param c Cursor pointing to the row to get song title from.
	 * @return Song title that the cursor is pointing to
	 */
	public String getSongTitle(Cursor c) {
		return get(c, SONG_TITLE, "");
	}

	/**
	 * Gets the song tempo from the current row
	 *
	 * @param c Cursor pointing to the row to get song tempo from.
	 * @return Song tempo that the cursor is pointing to.
	 */
	public int getTempo(Cursor c) {
		return (int) get(c, TEMPO, 0);
	}

	/**
	 * Gets the song beats per measure from the current row
	 *
	 * @param c Cursor pointing to the row to get song beats from.
	 * @return Song beats that the cursor is pointing to.
	 */
	public int getBeats(Cursor c) {
		// Beats and subdivision default to 1, while tempo defaults to 0.
		return (int) get(c, BEATS, 1);
	}

	/**
	 * Gets the song subdivision from the current row
	 *
	 * @param c Cursor pointing to the row to get song subdivision from.
	 * @return Song subdivision that the cursor is pointing to.
	 */
	public int getSubdivision(Cursor c) {
		return (int) get(c, SUBDIVISION, 1);
	}

	/**
	 * Gets the song locked status from the current row
	 *
	 * @param c Cursor pointing to the row to get song locked status from.
	 * @return Song locked status that the cursor is pointing to.
	 * false = 0, true = any non-zero value
	 */
	public boolean getLocked(Cursor c) {
		return get(c, LOCKED, 0) != 0;
	}

	/////////////////////////////////////////////////////////////
	// INTERNAL
	/////////////////////////////////////////////////////////////

	private ContentValues playlistValues(String title) {
		ContentValues cv = new ContentValues();
		if (null != title)
			cv.put(PLAYLIST_TITLE, title.replace("\"", "")); // Remove double quotes
		return cv;
	}

	private ContentValues songValues(String title, Integer tempo, Integer beats, Integer subdivision, Boolean locked) {
		ContentValues cv = new ContentValues();
		if (null != title)
			cv.put(SONG_TITLE, title.replace("\"", "")); // Remove double quotes
		if (null != tempo)
			cv.put(TEMPO, tempo);
		if (null != beats)
			cv.put(BEATS, beats);
		if (null != subdivision)
			cv.put(SUBDIVISION, subdivision);
		if (null != locked)
			cv.put(LOCKED, locked ? 1 : 0);
		return cv;
	}

	/**
	 * The playlist cursor is sorted by order_nr, so the last row holds the highest order. Example:
	 * orders 1, 2, 3.5 give 4.5. An empty playlist gives 1.
	 */
	private double nextOrderNumber(long playlistId) {
		//Get a cursor to the songs in the playlist and read the last order number
		Cursor sc = getSongCursor(playlistId);
		double order = 1;
		if (sc.getCount() > 0) {
			sc.moveToLast();
			order += getOrder(sc);
		}
		sc.close();
		return order;
	}

	private Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy,
						 String having, String orderBy) {
		Cursor c;
		// The lock covers only opening and creating the cursor; rows are read later, outside the
		// lock.
		synchronized (mFileLock) {
			SQLiteDatabase db = getReadableDatabase();
			c = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
		return c;
	}

	private Cursor rawQuery(String sql, String[] selectionArgs) {
		Cursor c;
		synchronized (mFileLock) {
			SQLiteDatabase db = getReadableDatabase();
			c = db.rawQuery(sql, selectionArgs);
		}
		return c;
	}

	private long insert(String tableName, String nullColumnHack, ContentValues values) {
		synchronized (mFileLock) {
			SQLiteDatabase db = getWritableDatabase();
			return db.insert(tableName, nullColumnHack, values);
		}
	}

	private int update(String tableName, ContentValues values, String where, String[] whereArgs) {
		int result;
		synchronized (mFileLock) {
			SQLiteDatabase db = getWritableDatabase();
			result = db.update(tableName, values, where, whereArgs);
		}
		Log.d("Andronome database", "Update result: "+result);
		return result;
	}

	private int delete(String tableName, String where, String[] whereArgs) {
		synchronized (mFileLock) {
			SQLiteDatabase db = getWritableDatabase();
			return db.delete(tableName, where, whereArgs);
		}
	}
}
