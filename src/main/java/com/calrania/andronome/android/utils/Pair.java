package com.calrania.andronome.android.utils;

/**
 * A tuple consisting of a playlist and song ID.
 */
public class Pair {
    /**
     * Stored as given; null and -1 both mean unset, and only the getters map them to null.
     */
    private final Long mPlaylistId;
    private final Long mSongId;

    /**
     * Creates a new instance from a playlist and song ID.
     * @param playlistId the playlist ID
     * @param songId the song ID
     */
    public Pair(Long playlistId, Long songId) {
        this.mPlaylistId = playlistId;
        this.mSongId = songId;
    }

    /**
     * The constructor accepts null parameters. This getter validates playlist ID.
     * @return null if not set (null or -1), otherwise the playlist ID
     */
    public Long playlistId() {
        // The null test must come first, since comparing with -1 unboxes the Long and would throw
        // NullPointerException on null.
        if (null == mPlaylistId || -1 == mPlaylistId) return null;
        return mPlaylistId;
    }
    /**
     * The constructor accepts null parameters. This getter validates song ID.
     * @return null if not set (null or -1), otherwise the song ID
     */
    public Long songId() {
        if (null == mSongId || -1 == mSongId) return null;
        return mSongId;
    }
}
