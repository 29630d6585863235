/*
 * Lets the user browse and edit playlists of songs, and returns the chosen list and song to the
 * activity that started it. The action-bar spinner picks a playlist. Each pick, dialog result or
 * search updates mListId and reloads the list: loadSongList rebuilds the RecyclerView adapter from
 * the database, scrolls to mSongId and rebuilds the spinner through updateNavigation. Searching
 * always starts from mOriginalListId and falls back to list id 0 when nothing matches. The two ids
 * survive rotation through a Pair and a restart through the saved Bundle. Up, back and a song tap
 * all end in finish(int), which writes both ids into the result.
 */
package com.calrania.andronome.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calrania.andronome.android.database.Adapter;
import com.calrania.andronome.android.database.Database;
import com.calrania.andronome.android.database.ListEditorCursorAdapter;
import com.calrania.andronome.android.utils.Pair;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One object acts as the navigation, row-click, query-text and search-expand listener, so all four
 * paths change the same mListId and mSongId fields.
 */
public class ListEditor extends AppCompatActivity
                                   implements ActionBar.OnNavigationListener,
                                              ListEditorCursorAdapter.EventListener,
                                              SearchView.OnQueryTextListener,
                                              MenuItemCompat.OnActionExpandListener {
    /**
     * These keys serve the incoming intent extras, the saved state and the result intent alike.
     * MENU_ITEM_ID is added to the result only when finish(int) gets a nonzero id.
     */
    public final static String SONG_ID = "song_id";
    public final static String LIST_ID = "list_id";
    public final static String MENU_ITEM_ID = "menu_item_id";

    /**
     * Opened in onCreate; closed in finish(int) and in onDestroy.
     */
    private Database mDatabase;

    /**
     * Song to scroll to on each load and to return to the caller. It is set by the new-song dialog
     * and by a row tap.
     */
    private long mSongId = 0;
    /**
     * Playlist currently shown. 0 means all songs, which is what deleting a list and the search
     * fallback switch to.
     */
    private long mListId = 0;
    /**
     * List each search query starts from, so one fallback to all songs does not make later
     * keystrokes search only all songs.
     */
    private long mOriginalListId = 0;

    private RecyclerView mList;
    private RecyclerView.Adapter mAdapter;
    private ActionBar mActionBar;
    /**
     * True until the first navigation callback, so a first callback for position 0 with id 0 does
     * not reload the list a second time.
     */
    private boolean mNavigationSet = true;

    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;

    private FloatingActionButton mFabAddButton;
    private FloatingActionButton mFabAddListButton;
    private TextView mFabAddListLabel;
    private LinearLayout mFabAddList;

    private FloatingActionButton mFabAddCreateButton;
    private TextView mFabAddCreateLabel;
    private LinearLayout mFabAddCreate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_editor);

        // Enable actionbar
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Fab
        mFabAddButton = findViewById(R.id.fab_add);
        mFabAddListButton = findViewById(R.id.fab_add_list_button);
        mFabAddListLabel = findViewById(R.id.fab_add_list_label);
        mFabAddList = findViewById(R.id.fab_add_list);
        mFabAddCreateButton = findViewById(R.id.fab_add_create_button);
        mFabAddCreateLabel = findViewById(R.id.fab_add_create_label);
        mFabAddCreate = findViewById(R.id.fab_add_create);
        // The main button only opens the menu. The two small buttons call the int overload of
        // onOptionsItemSelected, so they act exactly like the add_list and add_create menu items.
        mFabAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFabMenu();
            }
        });
        mFabAddListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(R.id.add_list);
            }
        });
        mFabAddCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(R.id.add_create);
            }
        });
        // Starts collapsed: the small buttons and their labels are hidden and the main button is
        // shown.
        initFabMenu();

        mDatabase = new Database(this);

        mList = findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        // Scrolling back up (negative dy) closes an open menu and shows the add button. Scrolling
        // down (positive dy) hides everything, including the main button. A dy of 0 changes
        // nothing.
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0) {
                    showFabMenu();
                } else if (dy > 0) {
                    hideFabMenu();
                }
            }
        });

        // Get data from last instance (e.g. on screen rotation)
        Pair lastInstanceData    = (Pair)getLastCustomNonConfigurationInstance();
        Bundle bundleFromCaller  = getIntent().getExtras();
        // Sources are tried in order: the Pair retained across a configuration change, then saved
        // state, then the caller's extras. The Pair is used only when both of its ids are
        // non-null. With none of these, both ids stay 0, meaning all songs and no song.
        if (lastInstanceData != null && lastInstanceData.playlistId() != null && lastInstanceData.songId() != null) {
            // If we detect a screen rotation etc...
            mListId = lastInstanceData.playlistId();
            mSongId = lastInstanceData.songId();
        } else if (savedInstanceState != null) {
            // Get data from last state
            mListId = savedInstanceState.getLong(LIST_ID);
            mSongId = savedInstanceState.getLong(SONG_ID);
        } else if (bundleFromCaller != null) {
            // Get data from caller activity
            mListId = bundleFromCaller.getLong(LIST_ID);
            mSongId = bundleFromCaller.getLong(SONG_ID);
        }

        // Fill in the list with content
        mOriginalListId = mListId;
        // The starting list for searches is the one the activity opened with, set before the first
        // load.
        loadSongList();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the two ids are saved; the adapter and the spinner are rebuilt from the database in
        // onCreate.
        savedInstanceState.putLong(LIST_ID, mListId);
        savedInstanceState.putLong(SONG_ID, mSongId);
    }

    /**
     * The returned Pair reaches the next onCreate through getLastCustomNonConfigurationInstance
     * and takes priority over the saved Bundle.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Save data across screen rotation etc...
        return new Pair(mListId, mSongId);
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_editor_menu, menu);

        // Setup search
        mSearchMenuItem = menu.findItem(R.id.search);
        // The search item's action view is the support SearchView. This activity receives both its
        // query changes and its expand and collapse events.
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids the int overload handles return true. Anything else, search included, goes to the
        // framework handler.
        return onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the options menu and the floating buttons. It returns true for each handled id
     * even when its dialog is cancelled, or is skipped because mListId is 0.
     */
    private boolean onOptionsItemSelected(int id) {
        switch (id) {
            case android.R.id.home: {
                finish(); // Treat up event as back event so we can return result
                return true;
            }
            case R.id.add_list: {
                // Holder the dialog fills with the new playlist id. Only the spinner is rebuilt
                // afterwards, so the list in view does not change.
                AtomicLong newListId = new AtomicLong();
                newPlaylistDialog(this, mDatabase, newListId, new Runnable() {
                    public void run() {
                        updateNavigation();
                    }
                });
                return true;
            }
            case R.id.add_create: {
                // The new song becomes mSongId so the reload scrolls to it. mListId is passed by
                // value, so the song goes into the list shown when the dialog opened, or into no
                // playlist when that was 0.
                AtomicLong newSongId = new AtomicLong();
                newPresetDialog(this, mDatabase, mListId, newSongId, new Runnable() {
                    public void run() {
                        mSongId = newSongId.get();
                        loadSongList();
                    }
                });
                return true;
            }
            case R.id.delete_list: {
                // Nothing happens while all songs (0) is shown. After a deletion the view switches
                // to all songs.
                if (0 != mListId) {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dialog_delete_list_confirmation)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDatabase.deletePlaylist(mListId);
                                    mListId = 0;
                                    loadSongList();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
                return true;
            }
            case R.id.delete_list_and_songs: {
                // Same flow as delete_list, except that the database call also removes the list's
                // songs.
                if (0 != mListId) {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dialog_delete_list_and_songs_confirmation)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDatabase.deletePlaylistAndSongs(mListId);
                                    mListId = 0;
                                    loadSongList();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
                return true;
            }
            case R.id.sort: {
                // Sorting keeps the same list in view, and the reload shows it in its new order.
                if (0 != mListId) {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dialog_sort_list_confirmation)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDatabase.sortPlaylist(mListId);
                                    loadSongList();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
                return true;
            }
            case R.id.edit: {
                // The id is passed as the dialog opens, so the rename applies to the list shown
                // when the item was chosen.
                if (0 != mListId) {
                    editPlaylistDialog(this, mDatabase, mListId, new Runnable() {
                        public void run() {
                            updateNavigation();
                        }
                    });
                }
                return true;
            }
            case R.id.search: {
                // Returning false leaves the framework to expand the search action view.
                return false;
            }
            default: {
                return false;
            }
        }
    }

    private void initFabMenu() {
        mFabAddListButton.hide();
        mFabAddListLabel.setVisibility(View.GONE);
        mFabAddCreateButton.hide();
        mFabAddCreateLabel.setVisibility(View.GONE);
        mFabAddButton.show();
    }

    /**
     * Used when scrolling up: collapses an open menu but keeps the main button visible.
     */
    private void showFabMenu() {
        closeFabMenu();
        mFabAddButton.show();
    }

    /**
     * Swaps the main button for the two small ones and slides their rows up by fixed dp amounts
     * scaled by screen density. For example, at density 2.0 the create row moves up 160 px and the
     * list row 300 px.
     */
    private void openFabMenu() {
        float dp = getResources().getDisplayMetrics().density;
        mFabAddButton.hide();
        mFabAddButton.animate().rotationBy(360.0f);
        mFabAddCreateButton.show();
        mFabAddCreateLabel.setVisibility(View.VISIBLE);
        mFabAddCreate.animate().translationY(-80.0f * dp);
        mFabAddListButton.show();
        mFabAddListLabel.setVisibility(View.VISIBLE);
        mFabAddList.animate().translationY(-150.0f * dp);
    }

    /**
     * Slides both rows back to rest and hides the small buttons and labels. The flag decides
     * whether the main button ends hidden (scrolling down) or shown.
     */
    private void closeFabMenu(boolean keepAddButtonClosed) {
        mFabAddCreate.animate().translationY(0);
        mFabAddList.animate().translationY(0);
        mFabAddListLabel.setVisibility(View.GONE);
        mFabAddListButton.hide();
        mFabAddCreateLabel.setVisibility(View.GONE);
        mFabAddCreateButton.hide();

        if (keepAddButtonClosed) {
            mFabAddButton.hide();
        } else {
            mFabAddButton.show();
        }
    }
    private void closeFabMenu() {
        closeFabMenu(false);
    }

    private void hideFabMenu() {
        closeFabMenu(true);
    }

    @Override
    public void finish() {
        // Passing 0 means no menu item, so the result carries only the two ids.
        finish(0);
    }

    private void finish(int menuItemId) {
        Intent data = new Intent();
        data.putExtra(LIST_ID, mListId);
        data.putExtra(SONG_ID, mSongId);
        // For an id of 0 the extra is left out, so the caller must treat a missing MENU_ITEM_ID as
        // none.
        if (menuItemId != 0) {
            data.putExtra(MENU_ITEM_ID, menuItemId);
        }
        setResult(Activity.RESULT_OK, data);
        // The database is closed here, before the activity actually finishes.
        mDatabase.close();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change destroys the activity without finish.
        mDatabase.close();
    }

    public boolean onNavigationItemSelected(int position, long id) {
        // The reload is skipped when id already equals mListId. updateNavigation selects the
        // spinner entry for the list just loaded, so this check keeps that selection from starting
        // another load.
        if ((mNavigationSet && 0 == position && 0 == id) || id == mListId) {
            // Among special cases, do not reload the view if
            // 1. Application has just started AND
            // 2. title "All songs" is selected OR
            // 3. We think playlist currently in view is selected
        } else {
            mListId = id;
            loadSongList();
        }
        // The user's choice becomes the new starting point for searches, even when no reload
        // happened. While the search is open the spinner only follows a fallback to all songs,
        // so the list chosen before stays the starting point.
        if (mSearchMenuItem == null || !mSearchMenuItem.isActionViewExpanded()) mOriginalListId = mListId;
        // After the first callback, position 0 with id 0 is treated like any other choice.
        mNavigationSet = false;
        return true;
    }

    public void onItemViewClicked(long songId)
    {
        // Called by the list adapter when a row is tapped. The tapped song is returned to the
        // caller at once.
        mSongId = songId;
        finish();
    }

    public boolean onMenuItemActionExpand(MenuItem item) {
        // The hint names the list that will be searched: the search_hint text, a space, then the
        // title of playlist mListId.
        mSearchView.setQueryHint(getResources().getString(R.string.search_hint) + " " + mDatabase.getPlaylistTitle(mListId));
        return true;
    }

    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Closing the search restores the unfiltered list for the current mListId. That may be 0
        // if the last search fell back to all songs. It is posted because the search view clears
        // its query after this returns, and that last query change searches the chosen list again.
        final long listId = mListId;
        mList.post(new Runnable() {
            public void run() {
                mListId = listId;
                loadSongList();
            }
        });
        return true;
    }

    /**
     * Only closes the keyboard, since onQueryTextChange already filters on every keystroke.
     * Returning true consumes the submit.
     */
    public boolean onQueryTextSubmit(String query) {
        // Hide the soft keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(MenuItemCompat.getActionView(mSearchMenuItem).getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return true;
    }

    public boolean onQueryTextChange(String newText) {
        // Example: with mOriginalListId 5 and a query that matches nothing in list 5, the second
        // search uses list 0, the toast shows and updateNavigation moves the spinner to all songs.
        // The next keystroke starts again from list 5.
        mListId = mOriginalListId; // Always search among the songs of the selected title
        mAdapter = Adapter.findSongPlaylistEditAdapter(mDatabase, newText, mListId, this);

        // If there is no match among the songs on the selected
        // title, search among songs on all titles
        if (mAdapter.getItemCount() == 0) {
            mListId = 0;
            mAdapter = Adapter.findSongPlaylistEditAdapter(mDatabase, newText, mListId, this);
            Toast.makeText(ListEditor.this, R.string.toast_search_all, Toast.LENGTH_LONG).show();
        }
        // The search adapter replaces whatever loadSongList installed until the search closes.
        mList.setAdapter(mAdapter);
        updateNavigation();

        return true;
    }

    /**
     * Lets the user pick a target playlist. Tapping a row stores its id in selectedListId and runs
     * runnable. The positive button opens the new-list dialog with the same holder and runnable,
     * so runnable also runs once a list is created. Cancel runs nothing.
     */
    public static void selectListDialog(final Context context, final Database database, final AtomicLong selectedListId, final Runnable runnable) {
        final SimpleCursorAdapter adapter = Adapter.getPlaylistsAdapter(database);

        new AlertDialog.Builder(context)
            .setTitle(R.string.dialog_add_to_list_confirmation)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    // The dialog row position matches the cursor row, so moving the cursor there
                    // before reading the id yields the tapped list's id.
                    adapter.getCursor().moveToPosition(position);
                    selectedListId.set(database.getId(adapter.getCursor()));
                    runnable.run();
                }
            })
            .setPositiveButton(R.string.menu_new_list, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ListEditor.newPlaylistDialog(context, database, selectedListId, runnable);
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
    }

    /**
     * context must be an Activity, because the cast provides the layout inflater. The typed name
     * goes to addPlaylist as entered, and runnable may be null.
     */
    private static void newPlaylistDialog(final Context context, final Database database, final AtomicLong newListId, final Runnable runnable) {
        final LayoutInflater factory = ((Activity)context).getLayoutInflater();
        final View view = factory.inflate(R.layout.edit_list_dialog, null);

        new AlertDialog.Builder(context)
            .setTitle(R.string.dialog_new_list_confirmation)
            .setView(view)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String listName = ((EditText)view.findViewById(R.id.listname)).getText().toString();
                    newListId.set(database.addPlaylist(listName));
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
    }

    /**
     * Replaces the name of selectedPlaylistId with the typed text. This code does not fill the
     * field with the current name first.
     */
    private static void editPlaylistDialog(final Context context, final Database database, final long selectedPlaylistId, final Runnable runnable) {
        final LayoutInflater factory = ((Activity)context).getLayoutInflater();
        final View view = factory.inflate(R.layout.edit_list_dialog, null);

        new AlertDialog.Builder(context)
            .setTitle(R.string.dialog_edit_list_confirmation)
            .setView(view)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String listName = ((EditText)view.findViewById(R.id.listname)).getText().toString();
                    database.updatePlaylist(selectedPlaylistId, listName);
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
    }

    private static void newPresetDialog(final Context context, final Database database, final long selectedListId, final AtomicLong newSongId, final Runnable runnable) {
        final LayoutInflater factory = ((Activity)context).getLayoutInflater();
        final View view = factory.inflate(R.layout.new_name_dialog, null);

        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_new_preset_confirmation)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String songName = ((EditText)view.findViewById(R.id.new_name)).getText().toString();
                        // The song is created with only a name; the other four fields are passed
                        // as null.
                        newSongId.set(database.addSong(songName, null, null, null, null));
                        // 0 stands for all songs, not for a playlist, so the song is only added to
                        // the database.
                        if (0 != selectedListId) {
                            database.addSongToPlaylist(selectedListId, newSongId.get(), null);
                        }
                        if (null != runnable) {
                            runnable.run();
                        }

                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    private void loadSongList() {
        // Update list of songs/presets
        mAdapter = Adapter.getPlaylistEditAdapter(mDatabase, mListId, this);
        mList.setAdapter(mAdapter);

        // Make the selected song visible
        for (int s = 0; s < ListEditorCursorAdapter.staticGroupCount(); s++) {
            for (int preset = 0; preset < ListEditorCursorAdapter.staticChildCount(s); preset++) {
                if (ListEditorCursorAdapter.staticChildId(s, preset) == mSongId) {
                    mList.scrollToPosition(s);
                }
            }
        }

        updateNavigation(); // ...also updates the selected list and gets called on item selection!
    }

    private void updateNavigation() {
        // Create a list navigation with the available lists in the database
        Context context = mActionBar.getThemedContext();
        // Rebuilt from the database on every call, so created, renamed and deleted lists appear at
        // once.
        SpinnerAdapter spinnerAdapter = Adapter.getPlaylistsSpinnerAdapter(mDatabase, context);
        mActionBar.setListNavigationCallbacks(spinnerAdapter, this);

        // Select the current list set in this activity
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            if (spinnerAdapter.getItemId(i) == mListId) {
                mActionBar.setSelectedNavigationItem(i);
            }
        }
    }
}
