/*
 * Presents the rows of a song cursor as an expandable RecyclerView list, folding runs of adjacent
 * titles that differ only in a trailing " (N)" into one group whose children are the individual
 * rows. Nearly all state (cursor, database, group start positions, context, playlist id and the
 * touch managers) lives in static fields, so the view holders, dialogs and swipe actions reach it
 * without an adapter reference, and each new adapter replaces it for everyone. mGroups maps each
 * group index to the cursor position of its first row, and every position lookup is derived from
 * it. Reordering writes fractional order values to the database, and each move or delete closes
 * the cursor, requeries it and rebuilds mGroups. Instances come only from createAdapter, which
 * builds the adapter and wraps and attaches the expandable, drag-drop and swipe managers in a
 * fixed order.
 */
package com.calrania.andronome.android.database;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.calrania.andronome.android.ListEditor;
import com.calrania.andronome.android.R;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An adapter for use in conjunction with database.Database.
 * It'll show a list of items for all songs in a playlist, either
 * as individual items or as groups if there is more than one song for 
 * each title (the assumption being that these are all the same song with 
 * different tempo/time signatures). Clicking a song notifies the 
 * EventListener. Long-clicking gives options to add/delete etc.
 * For playlists, you can also remove songs by swiping left or right.
 * It also allows drag-n-drop reordering and tapping a song.
 */
public class ListEditorCursorAdapter
    extends AbstractExpandableItemAdapter<ListEditorCursorAdapter.GroupViewHolder, ListEditorCursorAdapter.ChildViewHolder>
    implements ExpandableDraggableItemAdapter<ListEditorCursorAdapter.GroupViewHolder, ListEditorCursorAdapter.ChildViewHolder>,
               ExpandableSwipeableItemAdapter<ListEditorCursorAdapter.GroupViewHolder, ListEditorCursorAdapter.ChildViewHolder>,
               Closeable {
// Static members  ----------------------------------------------------
    
    private static Database mDatabase;   
    
    /**
     * The shared song cursor, which is replaced after every move or delete. Many methods
     * reposition it, so no caller can rely on it staying on a given row between calls.
     */
    private static Cursor mCursor;
    
    /**
     * A list of every group item in an expandable listview, presented here as positions of the 
     * group item in the cursor. Since these positions can change, we keep track of them and handle 
     * coordinates with IDs instead.
     */
    private static ArrayList<Integer> mGroups;
        
    // NOTE: IDs are song IDs, not playlist IDs
    public interface EventListener {
        /**
         * Receives the song ID stored in the tapped holder; for a group this is the song ID of the
         * group's first row.
         */
        void onItemViewClicked(long id);
    }

    /**
     * Overwritten by every constructor call; while it is null, taps are ignored.
     */
    private static EventListener mEventListener = null;
    
    /**
     * Used for dialogs, toasts and colour lookups; createAdapter casts it to Activity, so it must
     * be one.
     */
    private static Context mContext = null;
    
    /**
     * Zero stands for the whole song list. A nonzero value enables swiping and picks the playlist
     * menus and removal from the playlist instead of from the database.
     */
    private static long mPlaylistId;
    
// Member variables ---------------------------------------------------
    
    private final int mGroupItemLayout;
    /**
     * Both layout resources double as view types, so the create methods inflate the view type
     * directly.
     */
    private final int mChildItemLayout;
    
// Drag n drop / Swipe 'n delete --------------------------------------
    
    private static RecyclerViewExpandableItemManager mExpandableItemManager;
    /**
     * Recreated by every constructor, so only the most recently created adapter's managers are
     * reachable from the static methods.
     */
    private static RecyclerViewDragDropManager mDragDropManager;
    private static RecyclerViewSwipeManager mSwipeManager;
    private static RecyclerViewTouchActionGuardManager mTouchActionGuardManager;

    /**
     * Matches whitespace, then digits in parentheses, at the very end of a title, e.g. " (2)" in
     * "Waltz (2)". This one Matcher is reused through reset(), so calls that use it must not
     * overlap.
     */
    private static final Matcher mTitleMatcher = Pattern.compile("\\s+\\(\\d+\\)$").matcher("");
    
    
// Creating the ViewHolders -------------------------------------------

    /**
     * Base class for GroupViewHolder and ChildViewHolder
     */
    abstract static class BaseViewHolder extends AbstractDraggableSwipeableItemViewHolder
                                         implements ExpandableItemViewHolder,
                                                    View.OnClickListener,
                                                    View.OnLongClickListener {
        /**
         * Written by the expandable manager and read back when choosing group menus and
         * backgrounds.
         */
        private int mExpandStateFlags;
        /**
         * The song ID of the bound row, set in the bind methods. Handlers find the row again from
         * this ID because stored positions go stale once rows move or are deleted.
         */
        long mItemId;
        final LinearLayout mContainer;
        final TextView mTextView1;
        final View mDragHandle;
        final View mMoreButton;

        /**
         * The item layout must contain the ids container, text1, drag_handle and more;
         * findViewById returns null for a missing id, and the listener calls below would then
         * throw.
         */
        BaseViewHolder(View itemView) {
            super(itemView);

            mContainer = itemView.findViewById(R.id.container);
            mTextView1 = itemView.findViewById(R.id.text1);
            mDragHandle = itemView.findViewById(R.id.drag_handle);
            mMoreButton = itemView.findViewById(R.id.more);
            
            // Only the more button and the container get listeners, so taps on the drag handle are
            // not routed here through this holder.
            mMoreButton.setOnClickListener(this);
            mContainer.setOnClickListener(this);
            mContainer.setOnLongClickListener(this);
        }

        @Override
        public int getExpandStateFlags() {
            return mExpandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flags) {
            mExpandStateFlags = flags;
        }

        @Override
        public View getSwipeableContainerView() {
            // The swipe manager slides this view, leaving itemView behind it to show the swipe
            // background.
            return mContainer;
        }

        @Override
        public void onClick(View v) {
            // Any registered view other than the drag handle counts as a tap on the song.
            if (v != mDragHandle) {
                if (null != mEventListener) {
                    mEventListener.onItemViewClicked(mItemId);
                }
            }
        }
        
        @Override
        public boolean onLongClick(View v) {
            // Returning false means the long click is not consumed here.
            return false; 
        }
    }
    
    /**
     * A ViewHolder for group items in the ExpandableListView (also with drag/click/swipe functions).
     */
    public static class GroupViewHolder extends BaseViewHolder {
        /**
         * Filled from the first row's tempo, beats and subdivision in onBindGroupViewHolder.
         */
        final TextView mTextView2;
        final TextView mTextView3;
        final TextView mTextView4;

        GroupViewHolder(View v) {
            super(v);
            mTextView2 = v.findViewById(R.id.text2);
            mTextView3 = v.findViewById(R.id.text3);
            mTextView4 = v.findViewById(R.id.text4);
        }
        
        @Override 
        public void onClick(View v) {
            if (v == mMoreButton) {
                // The group position is recomputed from mItemId by scanning the cursor, because
                // the adapter position of this holder may no longer match mGroups. The expanded
                // flag selects the collapse or the expand menu.
                groupActionDialog(staticGroupPosition(mItemId), 0L != mPlaylistId, 
                                  (0 != (getExpandStateFlags() & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED)));
            } else {
                super.onClick(v);
            }
        }
        
        @Override
        public boolean onLongClick(View v) {
            // Drag starts on long press as well, so the menu opens only when this holder is not
            // being dragged.
            if (0 == (getDragStateFlags() & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING)) {
                groupActionDialog(staticGroupPosition(mItemId), 0L != mPlaylistId, 
                                  (0 != (getExpandStateFlags() & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED)));
                return true;
            }
            
            // While dragging, it falls back to the base handler, which does not consume the event.
            return super.onLongClick(v);
        }        
    }

    /**
     * A ViewHolder for child items in the ExpandableListView (also with drag/click/swipe functions).
     */
    public static class ChildViewHolder extends BaseViewHolder {
        ChildViewHolder(View v) {
            super(v);
        }
        
        @Override 
        public void onClick(View v) {
            if (v == mMoreButton) {
                // Both positions are derived from the song ID through cursor scans, so they match
                // the current mGroups rather than the positions at bind time.
                childActionDialog(staticGroupPosition(mItemId), 
                                  staticChildPosition(mItemId),
                                  0L != mPlaylistId);
            } else {
                super.onClick(v);
            }
        }        
        
        @Override
        public boolean onLongClick(View v) {
            // Same guard as for groups: no menu while the drag manager is dragging this holder.
            if (0 == (getDragStateFlags() & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING)) {
                childActionDialog(staticGroupPosition(mItemId), 
                                  staticChildPosition(mItemId),
                                  0L != mPlaylistId);
                return true;
            }
            
            return super.onLongClick(v);
        }
    }
    
// Constructor and instantiation --------------------------------------
    
    /**
     * Instantiate and return a RecyclerView.Adapter using this adapter.
     * @param context - an Activity context; the list view R.id.list is looked up in it.
     * @param groupItemLayout - a layout resource (e.g R.layout.simple_list_group_item_1).
     * @param childItemLayout - a layout resource (e.g R.layout.simple_list_item_1).
     * @param eventListener - notifies a song has been tapped.
     * @param cursor - the Cursor to provide.
     * @param database - the Database to query.
     * @param playlistId - nonzero if the cursor is for a playlist (longclick action depends on this).
     * @return a fully instantiated RecyclerView.Adapter.
     */
    public static
    RecyclerView.Adapter
    createAdapter(Context             context,
                  int                 groupItemLayout,
                  int                 childItemLayout,
                  EventListener       eventListener,
                  Cursor              cursor,
                  Database            database,
                  long                playlistId) {                  
        
        // The constructor also creates the static managers, which the wrapping below depends on;
        // calling it first is required.
        ListEditorCursorAdapter adapter =
          new ListEditorCursorAdapter(context, 
                                      groupItemLayout, 
                                      childItemLayout,
                                      eventListener,
                                      cursor,
                                      database,
                                      playlistId);
        
        // Find the list view to associate with drag/drop functionality in the adapter.       
        RecyclerView recyclerView = ((Activity) context).findViewById(R.id.list);
        
        // Wrap the adapter in the expandable, drag/drop and swipe wrappers.
        RecyclerView.Adapter wrappedAdapter = mExpandableItemManager.createWrappedAdapter(adapter);
        // Wrapping order is expandable innermost, then drag-drop, then swipe outermost; the swipe
        // wrapper is the one set on the view.
        wrappedAdapter = mDragDropManager.createWrappedAdapter(wrappedAdapter);
        
        recyclerView.setAdapter(mSwipeManager.createWrappedAdapter(wrappedAdapter));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Group sizes change when rows are moved or removed, so the list is not declared
        // fixed-size.
        recyclerView.setHasFixedSize(false);

        // The managers are attached with the touch guard first, then swipe, drag-drop and
        // expandable, the reverse of the wrapping order with the guard in front.
        mTouchActionGuardManager.attachRecyclerView(recyclerView);
        mSwipeManager.attachRecyclerView(recyclerView);
        mDragDropManager.attachRecyclerView(recyclerView);
        mExpandableItemManager.attachRecyclerView(recyclerView);
        
        // Returns the outermost wrapper installed on the view, not the raw adapter, so callers
        // notify through the wrappers.
        return recyclerView.getAdapter();
    }

    /**
     * Private constructor; use createAdapter() to get an instance.
     * @param context - an Activity context.
     * @param groupItemLayout - a layout resource for group items (e.g R.layout.simple_list_group_item_1).
     * @param childItemLayout - a layout resource for child items (e.g R.layout.simple_list_item_1).
     * @param eventListener - notifies a song has been tapped.
     * @param cursor - the Cursor to provide.
     * @param database - the Database to query.
     * @param playlistId - nonzero if the cursor is for a playlist (longclick action depends on this).
     */
    private
    ListEditorCursorAdapter(Context       context,
                            int           groupItemLayout,
                            int           childItemLayout,
                            EventListener eventListener,
                            Cursor        cursor,
                            Database      database,
                            long          playlistId) {
        // These are static assignments, so constructing a second adapter redirects every existing
        // holder, dialog and swipe action to the new cursor, database and listener.
        mContext         = context;
        mGroupItemLayout = groupItemLayout;
        mChildItemLayout = childItemLayout;
        mEventListener   = eventListener;
        mCursor          = cursor;
        mDatabase        = database;
        mPlaylistId      = playlistId;
        
        // Groups must exist before the first bind or count query; building them leaves the cursor
        // after its last row.
        mGroups = groupIdArray(cursor, database);

        // The drag/drop/swipe managers handle all the touch effects in the listview.
        mExpandableItemManager = new RecyclerViewExpandableItemManager(null);
        // Vertical scrolling is intercepted while item animations run, so a scroll cannot start in
        // the middle of a swipe or drop animation.
        mTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mTouchActionGuardManager.setEnabled(true);
        mDragDropManager = new RecyclerViewDragDropManager();
        // Long press starts a drag, which is why the holders' long-click handlers check the
        // dragging flag before opening a menu.
        mDragDropManager.setInitiateOnLongPress(true);
        // With drop checking on, the manager asks onCheckGroupCanDrop and onCheckChildCanDrop, and
        // both always answer true.
        mDragDropManager.setCheckCanDropEnabled(true);
        // The shadow resource is cast to NinePatchDrawable, so R.drawable.shadow_z3 must be a
        // nine-patch image.
        mDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(mContext, R.drawable.shadow_z3));
        mSwipeManager = new RecyclerViewSwipeManager();
                
        // ExpandableItemAdapter requires stable IDs.
        setHasStableIds(true);
    }

// Getting IDs and positions of groups/children -----------------------
    
    @Override
    public int getGroupCount( ) {
        // One group per entry in mGroups.
        return staticGroupCount();
    }
    
    public static int staticGroupCount() {
        // Requires a constructor to have run, since mGroups starts out unset.
        return mGroups.size();
    }    

    private int getChildCount() {
        // The no-argument count is the total number of rows in the cursor, not the size of one
        // group; moveItems uses it to spot the last row.
        return staticChildCount();
    }  
    
    private static int staticChildCount() {  
        int count = 0;
        try {
            // An IndexOutOfBoundsException from the cursor yields a count of 0.
            count = mCursor.getCount(); 
        } catch (IndexOutOfBoundsException e) {}
        return count;
    }

    @Override
    public int getChildCount(int groupPosition) {
        return staticChildCount(groupPosition);
    }

    public static
    int staticChildCount(int groupPosition) {
        int count = 0;
        // A group's size is the gap to the next group's start. With mGroups [0, 1, 4] and 6 rows,
        // group 0 has 1 child, group 1 has 1 to 4, i.e. 3 children, and the last group has 6 - 4 =
        // 2. Any position past the end gives 0.
        if (groupPosition + 1 < mGroups.size()) {
            count = mGroups.get(groupPosition + 1) - mGroups.get(groupPosition);
        } else if (groupPosition < mGroups.size()) {
            // The last group extends to the end of the cursor.
            count = staticChildCount() - mGroups.get(groupPosition);
        }
        return count;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Stable IDs are song IDs, so a group's ID equals the ID of its first child.
        return staticGroupId(groupPosition);
    }

    private static
    long staticGroupId(int groupPosition) {
        // A group index outside mGroups makes get() throw; the exception is caught and the ID
        // stays 0. As a side effect the cursor is left on the group's first row.
        long groupId = 0;
        try { // Invalid indices give an ID of 0.
            int cursorPos = mGroups.get(groupPosition);
            mCursor.moveToPosition(cursorPos);
            // The group is identified by the song ID of its first cursor row.
            groupId = mDatabase.getSongId(mCursor);
        } catch (IndexOutOfBoundsException e) { }
        return groupId;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return staticChildId(groupPosition, childPosition);
    }
    
    public static
    long staticChildId(int groupPosition, int childPosition) {
        long childId = 0;
        try {
            // The child's cursor row is the group start plus the child offset; child 0 therefore
            // shares its ID with the group.
            int cursorPos = mGroups.get(groupPosition) + childPosition;
            mCursor.moveToPosition(cursorPos);
            childId = mDatabase.getSongId(mCursor);
        } catch (IndexOutOfBoundsException e) { }
        return childId;
    }
    
    private static
    int staticPosition(long id) {
        // Linear scan from before the first row. It returns the cursor position of the first row
        // with this song ID, or -1 if none matches, and leaves the cursor on the match or past the
        // end.
        int pos = -1;
        mCursor.moveToPosition(-1);
        while (mCursor.moveToNext()) {
            if (mDatabase.getSongId(mCursor) == id) {
                pos = mCursor.getPosition();
                break;
            }
        }
        return pos;
    }
    
    private static
    int staticGroupPosition(long id) {
        // Finds the last group whose start is not after the row. With mGroups [0, 1, 4]: row 3
        // stops at group 1 because 4 > 3, and row 5 runs out the loop and gets the last group, 2.
        // An unknown ID (-1) stops at group 0 when there are two or more groups; with no groups
        // the result is -1.
        int id_position = staticPosition(id);
        int groupPos = 0;
        while (groupPos + 1 < mGroups.size()) {
            if (mGroups.get(groupPos + 1) > id_position) {
                return groupPos;
            }
            groupPos++;
        }
        return mGroups.size() - 1;
    }
    
    private static 
    int staticChildPosition(long id) {
        // Same group search as staticGroupPosition, followed by subtracting that group's start.
        // With mGroups [0, 1, 4], row 5 lies in group 2, which starts at 4, so the child position
        // is 1.
        int id_position = staticPosition(id);
        int groupPos = 0;
        while (groupPos + 1 < mGroups.size()) {
            if (mGroups.get(groupPos + 1) > id_position) { 
                break;
            }
            groupPos++;
        }
        int groupStart = 0;
        // When the loop ends early, groupPos is below the last index; otherwise it is the last
        // index. Both branches read the start of the group found.
        if (groupPos + 1 < mGroups.size()) {
            groupStart = mGroups.get(groupPos);
        } else {
            groupStart = mGroups.get(mGroups.size() - 1);
        }
        return id_position - groupStart;
    }
    

    /**
     * Returning the layout id lets onCreateGroupViewHolder inflate the view type as is.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        // The layout resource doubles as the view type.
        return mGroupItemLayout;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // The layout resource doubles as the view type.
        return mChildItemLayout;
    }
    
    private View inflateView(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself.
        return LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(inflateView(parent, viewType));
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new ChildViewHolder(inflateView(parent, viewType));
    }

    // Binding ViewHolders from cursor.

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        // A group is bound from its first cursor row.
        mCursor.moveToPosition(mGroups.get(groupPosition));

        // Only multi-row groups show the generic title, e.g. "Waltz (2)" becomes "Waltz (...)". A
        // one-row group shows its title as stored, numbered or not.
        String songName = (1 < getChildCount(groupPosition)) 
                    ? groupTitle(mDatabase.getSongTitle(mCursor))
                    : mDatabase.getSongTitle(mCursor);
                    
        holder.mTextView1.setText(songName);              
        // Tempo, beats and subdivision come from the first row only, even when the group holds
        // several versions.
        holder.mTextView2.setText(String.valueOf(mDatabase.getTempo(mCursor)));
        holder.mTextView3.setText(String.valueOf(mDatabase.getBeats(mCursor)));
        holder.mTextView4.setText(String.valueOf(mDatabase.getSubdivision(mCursor)));
        // getGroupId moves the cursor back to the same first row, so the reads above are
        // unaffected by the order.
        holder.mItemId = getGroupId(groupPosition);
    
         // Set background formatting according to track movement
        final int dragState = holder.getDragStateFlags();
        final int expandState = holder.getExpandStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // The background is reset only when one of the managers flags an update, so ordinary
        // rebinds keep the current colour.
        if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) ||
            ((expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_UPDATED) != 0) ||
            ((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_UPDATED) != 0)) {
            int bgResId;

            // Precedence runs active drag, dragging, active swipe, swiping, expanded, then
            // default. Only the two active states turn bright red; every other case is black.
            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.bright_red;
            } else if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING) != 0) {
                bgResId = R.color.black;
            } else if ((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.bright_red;
            } else if ((swipeState & RecyclerViewSwipeManager.STATE_FLAG_SWIPING) != 0) {
                bgResId = R.color.black;
            } else if ((expandState & RecyclerViewExpandableItemManager.STATE_FLAG_IS_EXPANDED) != 0) {
                bgResId = R.color.black;
            } else {
                bgResId = R.color.black;
            }

            // The colour is applied to the container, the view that moves during swipes, not to
            // itemView.
            holder.mContainer.setBackgroundColor(mContext.getResources().getColor(bgResId));
        }
    }
    
    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, 
                                      int groupPosition, 
                                      int childPosition, 
                                      int viewType) {

        // Child rows follow their group's start in cursor order.
        mCursor.moveToPosition(mGroups.get(groupPosition) + childPosition);
        
        holder.mTextView1.setText(mDatabase.getSongTitle(mCursor));
        // This also repositions the cursor to the same row, after the title has been read.
        holder.mItemId = getChildId(groupPosition, childPosition);

        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // Children have no expand state, so only drag and swipe updates trigger recolouring.
        if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) ||
            ((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_UPDATED) != 0)) {
            int bgResId;

            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.bright_red;
            } else if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING) != 0) {
                bgResId = R.color.black;
            } else if ((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.color.bright_red;
            } else if ((swipeState & RecyclerViewSwipeManager.STATE_FLAG_SWIPING) != 0) {
                bgResId = R.color.black;
            } else {
                bgResId = R.color.black;
            }

            holder.mContainer.setBackgroundColor(mContext.getResources().getColor(bgResId));
        }        
    }

// Drag n drop --------------------------------------------------------

    @Override
    public boolean onCheckGroupCanStartDrag(GroupViewHolder holder, int groupPosition, int x, int y) {
        // x, y - touch position
        // dragging only starts on the drag handle view

        final View containerView = holder.mContainer;
        // The drag handle sits inside the container, so the touch point is converted into the
        // container's coordinates before the hit test.
        final View dragHandleView = holder.mDragHandle;

        // Adding 0.5f before truncating rounds a non-negative translation to the nearest pixel.
        // With left 0 and translation 12.6 the offset is 13, so a touch at x 50 is tested at 37.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // True only when the touch lands on the handle, which is also how swipe detection tells
        // drags and swipes apart.
        return hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public boolean onCheckChildCanStartDrag(ChildViewHolder holder, 
                                            int groupPosition, 
                                            int childPosition, 
                                            int x, 
                                            int y) {
        // x, y - touch position
        // dragging only starts on the drag handle view

        final View containerView = holder.mContainer;
        // Same conversion as for groups, applied to the child's own container.
        final View dragHandleView = holder.mDragHandle;

        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // A child drag, too, starts only from its handle.
        return hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public void onGroupDragStarted(int groupPosition) {
        // Rebinding every item lets the bind methods repaint backgrounds from the new drag flags.
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition) {
        // Same full rebind as for groups when a child drag begins.
        notifyDataSetChanged();        
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(ChildViewHolder holder, 
                                                           int groupPosition, 
                                                           int childPosition) {
        // Children can only be moved within their own group.
        return new ItemDraggableRange(groupPosition, groupPosition);
    }
        
    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
        // The database was already rewritten in onMoveGroupItem; this rebind refreshes text and
        // colours from the reloaded cursor.
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragFinished(int fromGroupPosition, 
                                    int fromChildPosition, 
                                    int toGroupPosition,
                                    int toChildPosition, 
                                    boolean result) {
        // As with groups, the data already changed in onMoveChildItem; this only refreshes the
        // views.
        notifyDataSetChanged();
    }
    
    /**
     * Gives count consecutive rows, starting at cursor position from, new order values that fall
     * strictly between two neighbouring values at the target. At the front the gap is [first -
     * count, first], at the end [last, last + count]; moving up it is the gap before row to,
     * moving down the gap after it. The gap is split into count + 1 equal steps. Example: a 3-row
     * group moved to the front, where the first order is 5.0, gets prev 2.0, step 0.75, and new
     * orders 2.75, 3.5 and 4.25.
     */
    private void moveItems(int from, 
                           int to,
                           int count) {                           
        Log.d("Andronome", "moveItem from " + from + " to " + to);
        double order_next, order_prev;
        // Every branch below reads the order at the target row first.
        mCursor.moveToPosition(to);
        // Moving to the front, the new values go below the current first order.
        if (0 == to) {
            order_next = mDatabase.getOrder(mCursor);
            order_prev = order_next - count;
            Log.d("Andronome", "moveItem first, prev " + order_prev + ", next " + order_next);
        } else if (to + 1 == getChildCount()) {
            order_prev = mDatabase.getOrder(mCursor);
            order_next = order_prev + count;
            Log.d("Andronome", "moveItem last, prev " + order_prev + ", next " + order_next);
        } else {
            // Moving up, the rows land just before the target: between the target and the row
            // before it.
            if (to < from) { // negative movement
                order_next = mDatabase.getOrder(mCursor);
                mCursor.moveToPrevious();
                order_prev = mDatabase.getOrder(mCursor);
                Log.d("Andronome", "moveItem up, prev " + order_prev + ", next " + order_next);
            } else { // positive movement
                // Moving down, the rows land just after the target: between the target and the row
                // after it.
                order_prev = mDatabase.getOrder(mCursor);
                mCursor.moveToNext();
                order_next = mDatabase.getOrder(mCursor);
                Log.d("Andronome", "moveItem down, prev " + order_prev + ", next " + order_next);
            }
        }
       
        // Dividing by count + 1 keeps the first and last new values off both bounds. One row
        // dropped between 1.0 and 2.0 gets 1.5.
        double increment = (order_next - order_prev) / (count + 1.0);
        double begin = order_prev;
        
        for (int i = 0; i < count; ++i) {
            // The cursor is not requeried inside this loop, so from + i still addresses the rows
            // as they were before any update.
            mCursor.moveToPosition(from + i); 
            long songId = mDatabase.getSongId(mCursor);       
            
            double old_order = mDatabase.getOrder(mCursor);
            double new_order = begin + (i + 1) * increment;       
            Log.d("Andronome", "moveItem (id " + songId + ")"
                         + ", old " + old_order
                         + ", new " + new_order);
            // The old order value is passed together with the new one, along with the song and
            // playlist IDs.
            mDatabase.moveSongInPlaylist(mPlaylistId, songId, old_order, new_order);
            // Reads from the same unrequeried cursor as above.
            Log.d("Andronome", "MoveItem (id " + mDatabase.getSongId(mCursor) + ")"
                               + ", order " + mDatabase.getOrder(mCursor));
        }
    }
    
    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
        // Group positions are converted to cursor positions, and all rows of the dragged group are
        // moved together. Moving down, the rows go after the target group's last row.
        int from = mGroups.get(fromGroupPosition);
        int to = mGroups.get(toGroupPosition);
        // When moving down, the target becomes the last row of the target group. With mGroups [0,
        // 1, 4] and 6 rows, moving group 0 onto group 1 gives to = 1 + 3 - 1 = 3, so the row lands
        // between rows 3 and 4.
        if (toGroupPosition > fromGroupPosition) to += getChildCount(toGroupPosition) - 1;
                                 
        Log.d("Andronome", "onMoveGroupItem from " + fromGroupPosition + " to " + toGroupPosition);
        // The count is the dragged group's row count, so all of its versions move together and
        // keep their relative order.
        moveItems(from, to, getChildCount(fromGroupPosition));
        
        // After the database changes, the cursor is replaced by a fresh query for the same
        // playlist id and the groups are rebuilt, so later position lookups see the new order.
        mCursor.close();
        mCursor = mDatabase.getSongCursor(Long.valueOf(mPlaylistId));
        mGroups = groupIdArray(mCursor, mDatabase);
    }

    @Override
    public void onMoveChildItem(int fromGroupPosition, 
                                int fromChildPosition, 
                                int toGroupPosition, 
                                int toChildPosition) {
    
       // Child coordinates are turned into absolute cursor positions before the single-row move.
       int from = mGroups.get(fromGroupPosition) + fromChildPosition;
       int to   = mGroups.get(toGroupPosition) + toChildPosition;

       Log.d("Andronome", "onMoveChildItem from " + from + " to " + to);
       // A child is always moved as one row.
       moveItems(from, to, 1);
       
       // As for groups, the cursor and mGroups are rebuilt after the move.
       mCursor.close();
       mCursor = mDatabase.getSongCursor(Long.valueOf(mPlaylistId));
       mGroups = groupIdArray(mCursor, mDatabase);
    }
    
// Deleting songs -----------------------------------------------------
    
    /**
     * Delete a loop of songs (with the <code>for</code> operator).
     * @param fromCursor - the (numeric) position of the first song to delete.
     * @param count - the number of children to delete (>1 for a group item).
     * @param fromPlaylist - true deletes from the playlist, false deletes from database.
     */
    private static 
    void deleteItems(int fromCursor,
                     int count,
                     boolean fromPlaylist) {
        // The cursor is not requeried between deletions, so fromCursor + i addresses rows as they
        // were before this call; callers reload the cursor afterwards.
        for (int i = 0; i < count; ++i) { 
            Log.d("Andronome", "deleteItems " + (fromCursor + i) + (fromPlaylist ? " (fromPlaylist)" : " (completely)"));
            mCursor.moveToPosition(fromCursor + i);
            // Removing from the playlist and deleting from the database are both passed the cursor
            // positioned on the row.
            if (fromPlaylist) {
                mDatabase.deleteSongFromPlaylist(mCursor);
            } else {
                mDatabase.deleteSong(mCursor);
            }
        }
    }
    
    /**
     * Deletes a group item, removes it from playlist or DB depending on fromPlaylist.
     * @param groupPosition - the group position (gets the actual cursor position).
     * @param fromPlaylist - true removes from playlist, false removes from database completely.
     */
    private static
    void onDeleteGroupItem(int groupPosition,
                           boolean fromPlaylist) {
        
        // The group's first row in the current cursor.
        int fromCursor = mGroups.get(groupPosition);
        // The group count before deletion is kept, to detect groups that merge once the cursor is
        // reloaded.
        int groupCount = mGroups.size();
        
        Log.d("Andronome", "onDeleteGroupItem " + groupPosition);
        
        // Every row of the group is deleted, so all versions of the title go at once.
        deleteItems(fromCursor, staticChildCount(groupPosition), fromPlaylist);
        
        Toast.makeText(mContext, (fromPlaylist) ? "Removed from playlist" : "Deleted from database", 
                                 Toast.LENGTH_SHORT).show();

        // The cursor must be reloaded and mGroups rebuilt before notifying, since the expandable
        // manager may query the new counts.
        mCursor.close();
        mCursor = mDatabase.getSongCursor(Long.valueOf(mPlaylistId));
        mGroups = groupIdArray(mCursor, mDatabase);
        notifyGroupItemRemoved(groupPosition, groupCount);
    }

    /**
     * Versions of one title on either side of the removed group merge into one group.
     */
    private static
    void notifyGroupItemRemoved(int groupPosition,
                                int groupCount) {
        // When the removal merges neighbours, the count drops by more than one. Example: groups
        // "Waltz (1)", "Intro", "Waltz (2)": removing "Intro" leaves 1 group, and 1 < 3 - 1, so
        // after removing group 1 the two surviving groups at 0..1 are replaced by one inserted at
        // 0.
        mExpandableItemManager.notifyGroupItemRemoved(groupPosition);
        if (mGroups.size() < groupCount - 1) {
            mExpandableItemManager.notifyGroupItemRangeRemoved(groupPosition - 1, 2);
            mExpandableItemManager.notifyGroupItemInserted(groupPosition - 1);
        }
    }

    private static
    void onDeleteChildItem(int groupPosition,
                           int childPosition,
                           boolean fromPlaylist) {                           

        // The child's absolute cursor row, computed before anything changes.
        int fromCursor = mGroups.get(groupPosition) + childPosition;
        // Captured before the reload, so the test below can see whether the group disappeared.
        int groupCount = mGroups.size();
        Log.d("Andronome", "onDeleteChildItem " + fromCursor);
        // Exactly one row is deleted.
        deleteItems(fromCursor, 1, fromPlaylist);
        
        Toast.makeText(mContext, (fromPlaylist) ? "Removed from playlist" : "Deleted from database", 
                                 Toast.LENGTH_SHORT).show();    
                                           
        // The cursor and groups are rebuilt before notifying the manager.
        mCursor.close();
        mCursor = mDatabase.getSongCursor(Long.valueOf(mPlaylistId));
        mGroups = groupIdArray(mCursor, mDatabase);
        if (mGroups.size() < groupCount) {
            // The group's last song is gone, and the group with it.
            notifyGroupItemRemoved(groupPosition, groupCount);
        } else {
            // The group survives, so only the one child row is announced as removed.
            mExpandableItemManager.notifyChildItemRemoved(groupPosition, childPosition);
        }
    }
    
// Swipe functions ----------------------------------------------------

    @Override
    public int onGetGroupItemSwipeReactionType(GroupViewHolder holder, int groupPosition, int x, int y) {
        // Show swipe affordance and allow swipe outside the drag handle.
        // Currently allowed only for playlists.
        if (onCheckGroupCanStartDrag(holder, groupPosition, x, y) == false && 0L != mPlaylistId) {            
            // Both horizontal directions are allowed, and onSwipeGroupItem treats left and right
            // alike.
            return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
        } else {
            // Do not show swipe affordance
            return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
        }
    }
    
    @Override
    public int onGetChildItemSwipeReactionType(ChildViewHolder holder, 
                                               int groupPosition, 
                                               int childPosition, 
                                               int x, 
                                               int y) {
        // Show swipe affordance and allow swipe outside the drag handle.
        // Currently allowed only for playlists.
        if (onCheckChildCanStartDrag(holder, groupPosition, childPosition, x, y) == false && 0L != mPlaylistId) {            
            // Children follow the same rule: swipe outside the handle, playlists only.
            return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
        } else {
            // Do not show swipe affordance
            return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
        }
    }
    
    @Override
    public void onSwipeGroupItemStarted(GroupViewHolder holder, int groupPosition) {
        // Rebinding lets the bind methods repaint from the new swipe flags.
        notifyDataSetChanged();
    }
    
    @Override
    public void onSwipeChildItemStarted(ChildViewHolder holder, int groupPosition, int childPosition) {
        // Same full rebind as for groups when a child swipe starts.
        notifyDataSetChanged();
    }

    @Override
    public void onSetGroupItemSwipeBackground(GroupViewHolder holder, int groupPosition, int result) {
        // The background is painted on itemView, which is revealed as the container slides away:
        // the delete background for either direction, the normal one in the neutral state. Other
        // values leave it unchanged.
        switch (result) {
        case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
        case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
            holder.itemView.setBackgroundResource(R.drawable.list_item_background_delete);
            break;
        case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
            holder.itemView.setBackgroundResource(R.drawable.list_item_background);
            break;
        }
    }
    
    @Override
    public void onSetChildItemSwipeBackground(ChildViewHolder holder, int groupPosition, int childPosition, int result) {
    // Identical background rule for children.
    switch (result) {
        case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
        case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
            holder.itemView.setBackgroundResource(R.drawable.list_item_background_delete);
            break;
        case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
            holder.itemView.setBackgroundResource(R.drawable.list_item_background);
            break;
        }
    }
    
    @Override
    public SwipeResultAction onSwipeGroupItem(GroupViewHolder holder, int groupPosition, int result) {
        Log.d("Andronome", "onSwipeGroupItem (groupPosition = " + groupPosition + ", result = " + result + ")");
        // Left and right both yield a removal action; cancelled or unknown results return null,
        // which performs nothing.
        switch (result) {
            // left
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                return new GroupSwipeResultAction(this, groupPosition);
            // Right
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return new GroupSwipeResultAction(this, groupPosition);
            case RecyclerViewSwipeManager.RESULT_CANCELED:
            default:
                return null;
        }
    }    
    
    @Override
    public SwipeResultAction onSwipeChildItem(ChildViewHolder holder, 
                                              int groupPosition, 
                                              int childPosition, 
                                              int result) {
        Log.d("Andronome", "onSwipeChildItem (groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", result = " + result + ")");
        // Children map swipe results exactly as groups do.
        switch (result) {
            // left
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                return new ChildSwipeResultAction(this, groupPosition, childPosition);
            // Right
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return new ChildSwipeResultAction(this, groupPosition, childPosition);
            case RecyclerViewSwipeManager.RESULT_CANCELED:
            default:
                return null;
        }        
    }
    
    /**
     * Swipe to delete a group item.
     */
    private static class GroupSwipeResultAction extends SwipeResultActionRemoveItem {
        /**
         * Only the group position is kept; it is passed on to onDeleteGroupItem when the action
         * runs.
         */
        private final int mGroupPosition;
        
        GroupSwipeResultAction(ListEditorCursorAdapter adapter,
                               int groupPosition) {
            mGroupPosition =  groupPosition;
        }

        @Override
        protected void onPerformAction() {
            // The library's remove-item step runs first, then the rows are deleted. Swiping is
            // enabled only when mPlaylistId is nonzero, so this normally removes the group from
            // the playlist.
            super.onPerformAction();
            onDeleteGroupItem(mGroupPosition, 0L != ListEditorCursorAdapter.mPlaylistId);
        }
    }
    
    /**
     * Swipe to delete a child item.
     */    
    private static class ChildSwipeResultAction extends SwipeResultActionRemoveItem {
        /**
         * Both positions are captured at swipe time and used as they stand when the action runs.
         */
        private final int mGroupPosition;
        private final int mChildPosition;
        
        ChildSwipeResultAction(ListEditorCursorAdapter adapter,
                               int groupPosition,
                               int childPosition) {
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            // As for groups, a swipe removes from the playlist when a playlist is shown.
            onDeleteChildItem(mGroupPosition, mChildPosition, 0L != ListEditorCursorAdapter.mPlaylistId);
        }
    }

    @Override
    public void close( ) {
        // Closes the shared static cursor, so every adapter and holder using it is done once this
        // runs.
        mCursor.close();
    }

// Utility stuff ------------------------------------------------------  
    
    private static boolean hitTest(View v, int x, int y) {
        // Bounds include the view's translation, rounded as in the drag checks, and both edges are
        // inclusive. Example: left 10, right 60, translation 4.4: x from 14 to 64 hits.
        final int tx = (int) (ViewCompat.getTranslationX(v) + 0.5f);
        final int ty = (int) (ViewCompat.getTranslationY(v) + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return ((x >= left) && (x <= right) && (y >= top) && (y <= bottom));
    }
    
    /**
     * It'll iterate through the cursor, get song titles, and when two or 
     * more titles that differ only in a trailing number in parentheses 
     * follow each other we'll treat them as different versions of the 
     * same song, so only the position of the first one in the cursor 
     * will be remembered.
     * Every entry in the resulting array will correspond to a group item.
     */
    private static
    ArrayList<Integer> groupIdArray(Cursor cursor, Database database) {
        // Example: titles "Intro", "Waltz (1)", "Waltz (2)", "Waltz (3)", "Outro", "Waltz (4)"
        // give [0, 1, 4, 5]. "Waltz (4)" opens a new group because "Outro" lies between it and the
        // earlier run.
        ArrayList<Integer> groups = new ArrayList<Integer>();
        String songTitle = "";
        String groupTitle = "";
        String lastGroupTitle = "";
        // Rewinds so moveToNext starts on row 0; the cursor ends up after its last row. An empty
        // cursor yields an empty list.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            songTitle = database.getSongTitle(cursor);
            // reset() points the shared matcher at this title before find().
            if (mTitleMatcher.reset(songTitle).find()) {
                // replaceAll resets the matcher and rewrites the suffix, so "Waltz (2)" gives the
                // key "Waltz (...)" for comparing with the previous title.
                groupTitle = mTitleMatcher.replaceAll(" (...)");
                // Only a change of key starts a group; a repeat of the key joins the current run.
                if (!groupTitle.equals(lastGroupTitle)) {
                    groups.add(cursor.getPosition());
                    lastGroupTitle = groupTitle;
                }
            } else {
                // A title without the suffix always forms its own group, and clearing
                // lastGroupTitle makes the next numbered title start a new group.
                groups.add(cursor.getPosition());
                lastGroupTitle = "";
            }
        }
        
        return groups;
    }
    
    /**
     * Replaces a trailing " (N)" in a song title with " (...)".
     * @param songTitle - name of the song, must be valid.
     * @return the title with its trailing number replaced by " (...)".
     */
    private static
    String groupTitle(String songTitle) {
        // Titles without the suffix come back unchanged, because replaceAll finds nothing to
        // replace.
        return mTitleMatcher.reset(songTitle).replaceAll(" (...)");
    }
    
// Actions menus ------------------------------------------------------  
  
    /** 
     * Show an action dialog for a child item, with the actions based on
     * whether it's in the playlist or the song list.
     * @param groupPosition - the child item's group position.
     * @param childPosition - the child item's child position.
     * @param inPlaylist - true shows the list menu, false shows the database menu.
     */
    private static
    void childActionDialog(final int groupPosition,
                           final int childPosition,
                           final boolean inPlaylist) {
        
        // The playlist menu offers removal from the list; the song-list menu offers deletion from
        // the database.
        final int itemsResource = (inPlaylist) ? R.array.dialog_list_song_action
                                         : R.array.dialog_all_song_action;
        
        // The menu uses the platform AlertDialog builder, while the delete confirmation below uses
        // the support one.
        new android.app.AlertDialog.Builder(mContext).setItems(itemsResource,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Entries are matched by their displayed text, so the array items must equal
                    // the menu strings exactly; which indexes the same array.
                    Resources resources = mContext.getResources();
                    String[] options = resources.getStringArray(itemsResource);
                    
                    if (options[which].equals(resources.getString(R.string.menu_add_to_list))) {
                        // listId is handed to selectListDialog and read by the Runnable, which
                        // adds the song using whatever value it holds when it runs.
                        final AtomicLong listId = new AtomicLong();
                        ListEditor.selectListDialog(mContext,
                                                   mDatabase,
                                                   listId,
                                                   new Runnable() {
                            public void run() {
                                // The song ID is looked up again from the stored positions when
                                // the Runnable runs; null is passed as the third argument.
                                mDatabase.addSongToPlaylist(listId.get(),
                                                            staticChildId(groupPosition, childPosition),
                                                            null);
                            }
                        });
                    } else if (options[which].equals(resources.getString(R.string.menu_delete_from_list))) {
                        // Removal from the playlist happens at once, without the confirmation that
                        // database deletion gets.
                        onDeleteChildItem(groupPosition, childPosition, true);                        
                    } else if (options[which].equals(resources.getString(R.string.menu_delete_from_database))) {                       
                         // Deleting from the database asks for confirmation first.
                         new AlertDialog.Builder(mContext)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_delete_confirmation)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {  
                               // The positions captured when the menu opened are used as they
                               // stand.
                               onDeleteChildItem(groupPosition, childPosition, false);
                            }
                        })
                       .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            // Cancelling leaves everything unchanged.
                            public void onClick(DialogInterface dialog, int which) {
                                // ..cancelled
                            }
                        })
                        .show();
                    }
                }
            })
        .show();
    }
    
    /**
     * A group with more than one row gets a group menu, in its expanded or collapsed variant; a
     * one-row group gets the same menu as a single song. For a 3-row group, 0 < 3 - 1, so a group
     * menu is chosen.
     */
    private static
    void groupActionDialog(final int groupPosition,
                           final boolean inPlaylist,
                           final boolean isExpanded) {
        final int itemsResource;
        if (inPlaylist) {
            // The menu arrays are chosen the same way for playlists and for the song list, only
            // the resources differ.
            itemsResource = 0 < (staticChildCount(groupPosition) - 1)
                                ? (isExpanded ? R.array.dialog_list_song_expanded_group_action 
                                              : R.array.dialog_list_song_group_action)
                                :  R.array.dialog_list_song_action;
        } else {
            itemsResource = 0 < (staticChildCount(groupPosition) - 1)
                                ? (isExpanded ? R.array.dialog_all_song_expanded_group_action
                                              : R.array.dialog_all_song_group_action)
                                : R.array.dialog_all_song_action;
        }
        
        // Entries are again matched by their text against the menu strings.
        new android.app.AlertDialog.Builder(mContext).setItems(itemsResource, 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Resources resources = mContext.getResources();
                    String[] options = resources.getStringArray(itemsResource);
                    
                    if (options[which].equals(resources.getString(R.string.menu_add_to_list))) {
                        final AtomicLong listId = new AtomicLong();
                        ListEditor.selectListDialog(mContext, 
                                                   mDatabase, 
                                                   listId, 
                                                   new Runnable() {
                            public void run() {
                                // Every row of the group is added, one song ID per row; the count
                                // is re-evaluated against the current mGroups on each pass.
                                for (int i = 0; i < staticChildCount(groupPosition); ++i) {
                                    mDatabase.addSongToPlaylist(listId.get(), 
                                                                staticChildId(groupPosition, i), 
                                                                null);
                                }
                            }
                        });
                    } else if (options[which].equals(resources.getString(R.string.menu_delete_from_list))) {
                        // All rows of the group leave the playlist at once, without confirmation.
                        onDeleteGroupItem(groupPosition, true);
                    } else if (options[which].equals(resources.getString(R.string.menu_delete_from_database))) {                        
                        // Deleting the group's songs from the database is confirmed first.
                        new AlertDialog.Builder(mContext)
                       .setIcon(android.R.drawable.ic_dialog_alert)
                       .setTitle(R.string.dialog_delete_confirmation)
                       .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                               // Deletes every row of the group from the database.
                               onDeleteGroupItem(groupPosition, false);
                            }
                        })
                       .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                // ..cancelled
                            }
                        })
                       .show();
                    } else if (options[which].equals(resources.getString(R.string.menu_expand_group))) {
                        // Groups expand and collapse only through these menu entries, since
                        // tapping a group does not toggle it.
                        mExpandableItemManager.expandGroup(groupPosition);
                    } else if (options[which].equals(resources.getString(R.string.menu_collapse_group))) {
                        mExpandableItemManager.collapseGroup(groupPosition);
                    }
                }
            })
        .show();
    }
    
// Fixed answers ------------------------------------------------------

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, 
                                                   int groupPosition, 
                                                   int x, 
                                                   int y, 
                                                   boolean expand) {
        // Always false, so a tap on a group never expands or collapses it; the tap goes to the
        // EventListener instead.
        return false;
    }
    
    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition,
            int dropGroupPosition, int dropChildPosition) {
        // Every child drop is accepted; children are already confined to their own group by
        // onGetChildItemDraggableRange.
        return true;
    }

    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        // Every group drop is accepted.
        return true;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(GroupViewHolder holder, int groupPosition) {
        // Returns no range for groups, while children get one limited to their own group.
        return null;
    }
}
