package cn.prilezo.ycmusics.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MusicDao {
    @Query("DELETE FROM tracks")
    suspend fun clearTracks()

    /**
     * REPLACE overwrites any existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTracks(tracks: List<TrackEntity>)

    /**
     * constraintSortKey is the first sort level, ahead of the artist, title and name keys.
     */
    @Query("SELECT * FROM tracks ORDER BY constraintSortKey ASC, lowerArtistSortKey ASC, lowerTitleSortKey ASC, lowerNameSortKey ASC")
    suspend fun getTracks(): List<TrackEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePlaylists(entity: PlaylistEntity)

    /**
     * Playlists live in a single row with id 1.
     */
    @Query("SELECT * FROM playlist WHERE id = 1")
    suspend fun getPlaylists(): PlaylistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveLyricsCache(entity: LyricsCacheEntity)

    @Query("SELECT * FROM lyrics_cache WHERE trackPath = :trackPath LIMIT 1")
    suspend fun getLyricsCache(trackPath: String): LyricsCacheEntity?

    @Query("DELETE FROM lyrics_cache WHERE trackPath = :trackPath")
    suspend fun deleteLyricsCache(trackPath: String)

    @Query(
        """
        SELECT trackPath, displayTitle, displayArtist, pinyinInitial, sourceLabel, sourceScheme, tags, updatedAt
        FROM lyrics_cache
        WHERE displayTitle LIKE :query OR displayArtist LIKE :query OR pinyinInitial LIKE :query
        ORDER BY updatedAt DESC
        """
    )
    suspend fun searchLyricsCache(query: String): List<LyricsCacheSearchResult>
}
