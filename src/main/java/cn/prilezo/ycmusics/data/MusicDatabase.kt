/*
 * A Room database at schema version 7, with no exported schema, that provides MusicDao over the
 * three tables.
 */
package cn.prilezo.ycmusics.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [TrackEntity::class, PlaylistEntity::class, LyricsCacheEntity::class],
    version = 7,
    exportSchema = false
)
abstract class MusicDatabase : RoomDatabase() {
    abstract fun musicDao(): MusicDao
}
