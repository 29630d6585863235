/*
 * Builds list and spinner adapters over cursors from Database, mapping the playlist title column
 * to the stock text view for the plain adapters. Playlist id 0 or -1 stands for the list of all
 * songs rather than one playlist, which selects both the query and the row layouts.
 */
package com.calrania.andronome.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.SpinnerAdapter;

import com.calrania.andronome.android.R;

public class Adapter {

    /**
     * The cursor is queried before the branch, so for 0 or -1 it holds every song ordered by
     * title, and any other id gets that playlist's rows with the handle layouts.
     */
    public static RecyclerView.Adapter getPlaylistEditAdapter(Database db, long playlistId, ListEditorCursorAdapter.EventListener listener) {
        Cursor songs = db.getSongCursor(playlistId);
        if (0 == playlistId || -1 == playlistId)
            return ListEditorCursorAdapter.createAdapter(db.getContext(), R.layout.group_list_item, R.layout.child_list_item, listener, songs, db, playlistId);
        else
            return ListEditorCursorAdapter.createAdapter(db.getContext(), R.layout.group_list_item_handle, R.layout.child_list_item_handle, listener, songs, db, playlistId);
    }

    public static RecyclerView.Adapter findSongPlaylistEditAdapter(Database db, String query, Long playlistId, ListEditorCursorAdapter.EventListener listener) {
        Cursor songs;
        // playlistId must not be null, because comparing it with 0 unboxes the Long.
        if (0 == playlistId || -1 == playlistId)
            songs = db.findSongCursor(query);
        else
            songs = db.findSongCursor(query, playlistId);
        // Search results always use the layouts without handles, whatever the playlist.
        return ListEditorCursorAdapter.createAdapter(db.getContext(), R.layout.group_list_item, R.layout.child_list_item, listener, songs, db, playlistId);
    }

    public static SimpleCursorAdapter getPlaylistsAdapter(Database db) {
        Cursor playlists = db.getPlaylistCursor();
        String from[] = {Database.PLAYLIST_TITLE};
        int to[] = {android.R.id.text1};
        // The playlists cursor is handed to the adapter open, so the adapter owns it and must
        // close it.
        return new SimpleCursorAdapter(db.getContext(),android.R.layout.simple_list_item_1, playlists, from, to);
    }

    public static SpinnerAdapter getPlaylistsSpinnerAdapter(Database db, Context context) {
        Cursor playlists = db.getPlaylistCursor();
        String[] columnNames = new String[] {Database.ID, Database.PLAYLIST_TITLE};
        final MatrixCursor cursor = new MatrixCursor(columnNames);
        //The row with id 0 stands for the list of all songs
        cursor.addRow(new Object[] {0l, db.getContext().getResources().getString(R.string.list_name_all_songs)});
        // Rewinding before the loop makes moveToNext start at the first row, whatever position the
        // cursor had.
        playlists.moveToPosition(-1);
        while(playlists.moveToNext()) {
            final Object[] values = new Object[] {
                    playlists.getLong(playlists.getColumnIndexOrThrow(Database.ID)),
                    playlists.getString(playlists.getColumnIndexOrThrow(Database.PLAYLIST_TITLE))
            };
            cursor.addRow(values);
        }
        // The rows are already copied into the MatrixCursor, so the source can be closed;
        // playlists A and B yield rows 0 for all songs, then A, then B.
        playlists.close();
        String from[] = {Database.PLAYLIST_TITLE};
        int to[] = {android.R.id.text1};
        SimpleCursorAdapter sca = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, cursor, from, to);
        sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return sca;
    }
}
