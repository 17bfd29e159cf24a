/*
 * Room row for playlist JSON, stored under one fixed default id.
 */
package cn.prilezo.ycmusics.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val id: String = "pc_playlists",
    val rawJson: String,
)
