/*
 * Stores tracks, playlist JSON keyed by id, and per-track cached lyrics in SQLite through one
 * RoomDatabase handle. The constructor builds three insert adapters and two shared delete
 * statements once. Each write wraps its statement in begin, setTransactionSuccessful and end, so a
 * throw rolls it back. Each read borrows a pooled query, maps the cursor, and frees both in
 * finally. Every write uses INSERT OR REPLACE, so a row that collides on a key or unique
 * constraint replaces the stored one.
 */
package cn.prilezo.ycmusics.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * DAO over the schema that MusicDatabase_Impl creates. The build has no room-ktx, so each suspend
 * method does its work on the calling thread and returns its result at once; callers run it off
 * the main thread (the repository uses Dispatchers.IO).
 */
public final class MusicDao_Impl implements MusicDao {
    /**
     * The one database handle: every query, statement and transaction below runs through it.
     */
    private final RoomDatabase __db;

    /**
     * Binds the sixteen track columns. insertTracks reuses it for each element of a list.
     */
    private final EntityInsertionAdapter<TrackEntity> __insertionAdapterOfTrackEntity;

    private final EntityInsertionAdapter<PlaylistEntity> __insertionAdapterOfPlaylistEntity;

    private final EntityInsertionAdapter<LyricsCacheEntity> __insertionAdapterOfLyricsCacheEntity;

    /**
     * Compiled once and reused through acquire and release. Each use hands it back in finally so
     * the next call can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearTracks;

    private final SharedSQLiteStatement __preparedStmtOfDeleteLyricsCache;

    public MusicDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTrackEntity = new EntityInsertionAdapter<TrackEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // The column order here fixes bind indexes 1 to 16 in bind(). Moving a column in
                // one place and not the other would store values in the wrong columns.
                return "INSERT OR REPLACE INTO `tracks` (`path`,`name`,`qualityLabel`,`qualityDetail`,`title`,`artist`,`album`,`displayTitle`,`displayArtist`,`pinyinInitial`,`sortKey`,`metadataSource`,`metadataUpdatedAt`,`durationMs`,`sizeBytes`,`rawJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final TrackEntity entity) {
                // Only durationMs and sizeBytes are checked for null. Every other column is bound
                // directly as a string.
                statement.bindString(1, entity.getPath());
                statement.bindString(2, entity.getName());
                statement.bindString(3, entity.getQualityLabel());
                statement.bindString(4, entity.getQualityDetail());
                statement.bindString(5, entity.getTitle());
                statement.bindString(6, entity.getArtist());
                statement.bindString(7, entity.getAlbum());
                statement.bindString(8, entity.getDisplayTitle());
                statement.bindString(9, entity.getDisplayArtist());
                statement.bindString(10, entity.getPinyinInitial());
                statement.bindString(11, entity.getSortKey());
                statement.bindString(12, entity.getMetadataSource());
                statement.bindString(13, entity.getMetadataUpdatedAt());
                // An unknown duration is stored as SQL NULL, not 0. getTracks reads NULL back as
                // null, so "unknown" survives a save and load.
                if (entity.getDurationMs() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getDurationMs());
                }
                if (entity.getSizeBytes() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindLong(15, entity.getSizeBytes());
                }
                statement.bindString(16, entity.getRawJson());
            }
        };
        this.__insertionAdapterOfPlaylistEntity = new EntityInsertionAdapter<PlaylistEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Each save for an id overwrites that id's JSON row.
                return "INSERT OR REPLACE INTO `playlists` (`id`,`rawJson`) VALUES (?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PlaylistEntity entity) {
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getRawJson());
            }
        };
        this.__insertionAdapterOfLyricsCacheEntity = new EntityInsertionAdapter<LyricsCacheEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `lyrics_cache` (`trackPath`,`trackName`,`rawLyrics`,`plainText`,`source`,`updatedAt`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final LyricsCacheEntity entity) {
                statement.bindString(1, entity.getTrackPath());
                statement.bindString(2, entity.getTrackName());
                statement.bindString(3, entity.getRawLyrics());
                statement.bindString(4, entity.getPlainText());
                statement.bindString(5, entity.getSource());
                // updatedAt is the only numeric column here. searchLyricsCache sorts on it, newest
                // first.
                statement.bindLong(6, entity.getUpdatedAt());
            }
        };
        this.__preparedStmtOfClearTracks = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Has no WHERE, so it empties the whole tracks table and leaves playlists and
                // lyrics_cache alone.
                return "DELETE FROM tracks";
            }
        };
        this.__preparedStmtOfDeleteLyricsCache = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Removes only the cache row whose trackPath equals the bound value.
                return "DELETE FROM lyrics_cache WHERE trackPath = ?";
            }
        };
    }

    @Override
    public Object clearTracks(final Continuation<? super Unit> $completion) {
        // Refuses to run inside a coroutine-bound transaction, because this method blocks the
        // calling thread.
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction, and the outer finally releases it.
        // That way it goes back even if beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearTracks.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                // Without this mark, endTransaction rolls the delete back. An exception skips it,
                // so a failed clear leaves the table as it was.
                __db.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfClearTracks.release(_stmt);
        }
    }

    @Override
    public Object insertTracks(final List<TrackEntity> tracks, final Continuation<? super Unit> $completion) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list goes in one transaction, so a failure on any row undoes the batch. An
            // empty list inserts nothing. A duplicate key, whether within the list or against
            // stored rows, replaces the earlier row, so the last one in the list wins.
            __insertionAdapterOfTrackEntity.insert(tracks);
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Object getTracks(final Continuation<? super List<TrackEntity>> $completion) {
        // Rows sort by sortKey, then by lower-cased artist, title and file name as tie-breakers.
        // For example, two rows with the same sortKey and artists "Beck" and "adele" come out
        // adele first, because LOWER makes the comparison ignore case.
        final String _sql = "SELECT * FROM tracks ORDER BY sortKey ASC, LOWER(artist) ASC, LOWER(title) ASC, LOWER(name) ASC";
        // The 0 is the number of bind arguments. The query object comes from a pool and goes back
        // in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is read in place rather than copied first, so it stays open until the finally
        // below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indexes are looked up by name, so SELECT * does not depend on column order. A
            // missing column throws instead of reading the wrong field.
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfQualityLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityLabel");
            final int _cursorIndexOfQualityDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityDetail");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "album");
            final int _cursorIndexOfDisplayTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTitle");
            final int _cursorIndexOfDisplayArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "displayArtist");
            final int _cursorIndexOfPinyinInitial = CursorUtil.getColumnIndexOrThrow(_cursor, "pinyinInitial");
            final int _cursorIndexOfSortKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sortKey");
            final int _cursorIndexOfMetadataSource = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataSource");
            final int _cursorIndexOfMetadataUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataUpdatedAt");
            final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
            final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
            final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
            // Sized to the row count. An empty table yields an empty list, never null.
            final List<TrackEntity> _result = new ArrayList<TrackEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // isNull is checked first because getLong returns 0 for NULL, which would turn an
                // unknown duration or size into zero.
                final Long _tmpDurationMs = _cursor.isNull(_cursorIndexOfDurationMs) ? null : _cursor.getLong(_cursorIndexOfDurationMs);
                final Long _tmpSizeBytes = _cursor.isNull(_cursorIndexOfSizeBytes) ? null : _cursor.getLong(_cursorIndexOfSizeBytes);
                _result.add(new TrackEntity(
                        _cursor.getString(_cursorIndexOfPath),
                        _cursor.getString(_cursorIndexOfName),
                        _cursor.getString(_cursorIndexOfQualityLabel),
                        _cursor.getString(_cursorIndexOfQualityDetail),
                        _cursor.getString(_cursorIndexOfTitle),
                        _cursor.getString(_cursorIndexOfArtist),
                        _cursor.getString(_cursorIndexOfAlbum),
                        _cursor.getString(_cursorIndexOfDisplayTitle),
                        _cursor.getString(_cursorIndexOfDisplayArtist),
                        _cursor.getString(_cursorIndexOfPinyinInitial),
                        _cursor.getString(_cursorIndexOfSortKey),
                        _cursor.getString(_cursorIndexOfMetadataSource),
                        _cursor.getString(_cursorIndexOfMetadataUpdatedAt),
                        _tmpDurationMs,
                        _tmpSizeBytes,
                        _cursor.getString(_cursorIndexOfRawJson)));
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to its pool even when building an entity
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Object savePlaylists(final PlaylistEntity entity, final Continuation<? super Unit> $completion) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A single row with the same replace rule as insertTracks: saving one id twice keeps
            // only the second JSON.
            __insertionAdapterOfPlaylistEntity.insert(entity);
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Object getPlaylists(final String id, final Continuation<? super PlaylistEntity> $completion) {
        final String _sql = "SELECT * FROM playlists WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // Index 1 matches the single ? in the query.
        _statement.bindString(1, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "rawJson");
            // Only the first row is read. No row for the id gives null.
            if (_cursor.moveToFirst()) {
                return new PlaylistEntity(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfRawJson));
            }
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Object saveLyricsCache(final LyricsCacheEntity entity, final Continuation<? super Unit> $completion) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfLyricsCacheEntity.insert(entity);
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Object getLyricsCache(final String trackPath, final Continuation<? super LyricsCacheEntity> $completion) {
        // LIMIT 1 with moveToFirst returns at most one entry per path. A track with no cached
        // lyrics gives null.
        final String _sql = "SELECT * FROM lyrics_cache WHERE trackPath = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, trackPath);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTrackPath = CursorUtil.getColumnIndexOrThrow(_cursor, "trackPath");
            final int _cursorIndexOfTrackName = CursorUtil.getColumnIndexOrThrow(_cursor, "trackName");
            final int _cursorIndexOfRawLyrics = CursorUtil.getColumnIndexOrThrow(_cursor, "rawLyrics");
            final int _cursorIndexOfPlainText = CursorUtil.getColumnIndexOrThrow(_cursor, "plainText");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            if (_cursor.moveToFirst()) {
                return new LyricsCacheEntity(
                        _cursor.getString(_cursorIndexOfTrackPath),
                        _cursor.getString(_cursorIndexOfTrackName),
                        _cursor.getString(_cursorIndexOfRawLyrics),
                        _cursor.getString(_cursorIndexOfPlainText),
                        _cursor.getString(_cursorIndexOfSource),
                        _cursor.getLong(_cursorIndexOfUpdatedAt));
            }
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Object deleteLyricsCache(final String trackPath, final Continuation<? super Unit> $completion) {
        __db.assertNotSuspendingTransaction();
        // The path is bound into the shared statement on each call, replacing the previous call's
        // value.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLyricsCache.acquire();
        _stmt.bindString(1, trackPath);
        try {
            __db.beginTransaction();
            try {
                // A path with no cached row deletes nothing and still commits.
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteLyricsCache.release(_stmt);
        }
    }

    @Override
    public Object searchLyricsCache(final String query, final Continuation<? super List<LyricsCacheSearchResult>> $completion) {
        final String _sql = "SELECT trackPath, rawLyrics, plainText FROM lyrics_cache WHERE plainText LIKE '%' || ? || '%' ORDER BY updatedAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, query);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // These fixed positions follow the order of the SELECT list. Changing that list means
            // changing these numbers too.
            final int _cursorIndexOfTrackPath = 0;
            final int _cursorIndexOfRawLyrics = 1;
            final int _cursorIndexOfPlainText = 2;
            final List<LyricsCacheSearchResult> _result = new ArrayList<LyricsCacheSearchResult>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new LyricsCacheSearchResult(
                        _cursor.getString(_cursorIndexOfTrackPath),
                        _cursor.getString(_cursorIndexOfRawLyrics),
                        _cursor.getString(_cursorIndexOfPlainText)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed, since every column maps directly to a String or a Long.
        return Collections.emptyList();
    }
}
