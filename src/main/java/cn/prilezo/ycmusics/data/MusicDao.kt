/*
 * A Room DAO over three tables. The track library is replaced by clearing it and inserting a new
 * list, playlists are held as one row under a fixed id, and cached lyrics are keyed by track path
 * and can be searched by text. Every method suspends.
 */
package cn.prilezo.ycmusics.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MusicDao {
    /**
     * insertTracks only overwrites rows whose primary key conflicts, so rows for removed tracks
     * stay unless this runs first.
     */
    @Query("DELETE FROM tracks")
    suspend fun clearTracks()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTracks(tracks: List<TrackEntity>)

    /**
     * sortKey is the first sort level, ahead of the lower-cased artist, title and name.
     */
    @Query("SELECT * FROM tracks ORDER BY sortKey ASC, LOWER(artist) ASC, LOWER(title) ASC, LOWER(name) ASC")
    suspend fun getTracks(): List<TrackEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePlaylists(entity: PlaylistEntity)

    /**
     * Playlists live in a single row, with PlaylistEntity's default id.
     */
    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getPlaylists(id: String = "pc_playlists"): PlaylistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveLyricsCache(entity: LyricsCacheEntity)

    /**
     * LIMIT 1 returns at most one cached entry per path.
     */
    @Query("SELECT * FROM lyrics_cache WHERE trackPath = :trackPath LIMIT 1")
    suspend fun getLyricsCache(trackPath: String): LyricsCacheEntity?

    @Query("DELETE FROM lyrics_cache WHERE trackPath = :trackPath")
    suspend fun deleteLyricsCache(trackPath: String)

    /**
     * The query is spliced into LIKE, so % and _ typed in it act as wildcards. Results come newest
     * first, and only the three selected columns are returned.
     */
    @Query(
        """
        SELECT trackPath, rawLyrics, plainText
        FROM lyrics_cache
        WHERE plainText LIKE '%' || :query || '%'
        ORDER BY updatedAt DESC
        """
    )
    suspend fun searchLyricsCache(query: String): List<LyricsCacheSearchResult>
}
