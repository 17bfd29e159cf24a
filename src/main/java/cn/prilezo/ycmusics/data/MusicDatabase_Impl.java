/*
 * Defines the concrete Room database for the music store, holding four tables: tracks, playlists,
 * lyric offsets and cached lyrics. createOpenHelper wires a RoomOpenHelper delegate that creates,
 * drops, opens and validates these tables against schema version 7. Room then checks the stored
 * identity hash on each open and runs validation before any DAO query executes. The invalidation
 * tracker watches the same four tables so that observers learn of writes. clearAllTables empties
 * them in one transaction, and musicDao lazily builds a single shared DAO bound to this database.
 */
package cn.prilezo.ycmusics.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MusicDatabase_Impl extends MusicDatabase {
    /**
     * Volatile so that the unlocked null check in musicDao sees a fully constructed DAO once
     * another thread has published it.
     */
    private volatile MusicDao _musicDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate is built for schema version 7, and the two hash strings passed after it are
        // what RoomOpenHelper compares with the row stored in room_master_table to decide whether
        // the on-disk schema matches this code.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(7) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // path is the sole primary key, so a second row with the same path conflicts
                // instead of duplicating; durationMs and sizeBytes are the only columns here that
                // allow NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`path` TEXT NOT NULL, `name` TEXT NOT NULL, `qualityLabel` TEXT NOT NULL, `qualityDetail` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `displayTitle` TEXT NOT NULL, `displayArtist` TEXT NOT NULL, `pinyinInitial` TEXT NOT NULL, `sortKey` TEXT NOT NULL, `metadataSource` TEXT NOT NULL, `metadataUpdatedAt` TEXT NOT NULL, `durationMs` INTEGER, `sizeBytes` INTEGER, `rawJson` TEXT NOT NULL, PRIMARY KEY(`path`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` TEXT NOT NULL, `rawJson` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `lyric_offsets` (`trackKey` TEXT NOT NULL, `offsetMs` INTEGER NOT NULL, PRIMARY KEY(`trackKey`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `lyrics_cache` (`trackPath` TEXT NOT NULL, `trackName` TEXT NOT NULL, `rawLyrics` TEXT NOT NULL, `plainText` TEXT NOT NULL, `source` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`trackPath`))");
                // The master table and the INSERT OR REPLACE below record the identity hash in one
                // fixed row, so a later open can compare it without rereading every table.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5be24606ec6d890cbc7f5636bb359f94')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `tracks`");
                db.execSQL("DROP TABLE IF EXISTS `playlists`");
                db.execSQL("DROP TABLE IF EXISTS `lyric_offsets`");
                db.execSQL("DROP TABLE IF EXISTS `lyrics_cache`");
                // Listeners are told of a destructive migration only after all four tables are
                // gone; a null callback list simply skips notification.
                if (MusicDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0; _i < MusicDatabase_Impl.this.mCallbacks.size(); _i++) {
                        MusicDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs after createAllTables on a fresh file, so registered callbacks can seed
                // data into tables that already exist.
                if (MusicDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0; _i < MusicDatabase_Impl.this.mCallbacks.size(); _i++) {
                        MusicDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // The database reference is stored before the invalidation tracker is initialised
                // and before user callbacks run, because both may issue queries through this
                // instance.
                MusicDatabase_Impl.this.mDatabase = db;
                MusicDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (MusicDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0; _i < MusicDatabase_Impl.this.mCallbacks.size(); _i++) {
                        MusicDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Clears full-text-search sync triggers before migrations run; none of the four
                // tables here is declared as FTS, so there are none for it to find.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each expected column is described as name, SQL type, NOT NULL flag, primary key
                // position (1 for the key, 0 otherwise), default value and origin; the map sizes
                // match the column counts, for example 16 for tracks.
                HashMap<String, TableInfo.Column> _columnsTracks = new HashMap<>(16);
                _columnsTracks.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, 1));
                _columnsTracks.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsTracks.put("qualityLabel", new TableInfo.Column("qualityLabel", "TEXT", true, 0, null, 1));
                _columnsTracks.put("qualityDetail", new TableInfo.Column("qualityDetail", "TEXT", true, 0, null, 1));
                _columnsTracks.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                _columnsTracks.put("artist", new TableInfo.Column("artist", "TEXT", true, 0, null, 1));
                _columnsTracks.put("album", new TableInfo.Column("album", "TEXT", true, 0, null, 1));
                _columnsTracks.put("displayTitle", new TableInfo.Column("displayTitle", "TEXT", true, 0, null, 1));
                _columnsTracks.put("displayArtist", new TableInfo.Column("displayArtist", "TEXT", true, 0, null, 1));
                _columnsTracks.put("pinyinInitial", new TableInfo.Column("pinyinInitial", "TEXT", true, 0, null, 1));
                _columnsTracks.put("sortKey", new TableInfo.Column("sortKey", "TEXT", true, 0, null, 1));
                _columnsTracks.put("metadataSource", new TableInfo.Column("metadataSource", "TEXT", true, 0, null, 1));
                _columnsTracks.put("metadataUpdatedAt", new TableInfo.Column("metadataUpdatedAt", "TEXT", true, 0, null, 1));
                // durationMs and sizeBytes are the only tracks columns marked not-null false,
                // matching the nullable INTEGER columns in the CREATE statement; changing either
                // side alone makes validation fail.
                _columnsTracks.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", false, 0, null, 1));
                _columnsTracks.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", false, 0, null, 1));
                _columnsTracks.put("rawJson", new TableInfo.Column("rawJson", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysTracks = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesTracks = new HashSet<>(0);
                TableInfo _infoTracks = new TableInfo("tracks", _columnsTracks, _foreignKeysTracks, _indicesTracks);
                // Reads the live table's columns, foreign keys and indices from SQLite so they can
                // be compared field by field with the expected description.
                TableInfo _existingTracks = TableInfo.read(db, "tracks");
                // The first mismatch returns at once with both descriptions in the message, so
                // later tables are not checked; the order is tracks, playlists, lyric_offsets,
                // then lyrics_cache.
                if (!_infoTracks.equals(_existingTracks)) {
                    return new RoomOpenHelper.ValidationResult(false, "tracks(cn.prilezo.ycmusics.data.TrackEntity).\n Expected:\n" + _infoTracks + "\n Found:\n" + _existingTracks);
                }
                HashMap<String, TableInfo.Column> _columnsPlaylists = new HashMap<>(2);
                _columnsPlaylists.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsPlaylists.put("rawJson", new TableInfo.Column("rawJson", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysPlaylists = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesPlaylists = new HashSet<>(0);
                TableInfo _infoPlaylists = new TableInfo("playlists", _columnsPlaylists, _foreignKeysPlaylists, _indicesPlaylists);
                TableInfo _existingPlaylists = TableInfo.read(db, "playlists");
                if (!_infoPlaylists.equals(_existingPlaylists)) {
                    return new RoomOpenHelper.ValidationResult(false, "playlists(cn.prilezo.ycmusics.data.PlaylistEntity).\n Expected:\n" + _infoPlaylists + "\n Found:\n" + _existingPlaylists);
                }
                HashMap<String, TableInfo.Column> _columnsLyricOffsets = new HashMap<>(2);
                _columnsLyricOffsets.put("trackKey", new TableInfo.Column("trackKey", "TEXT", true, 1, null, 1));
                _columnsLyricOffsets.put("offsetMs", new TableInfo.Column("offsetMs", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysLyricOffsets = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesLyricOffsets = new HashSet<>(0);
                TableInfo _infoLyricOffsets = new TableInfo("lyric_offsets", _columnsLyricOffsets, _foreignKeysLyricOffsets, _indicesLyricOffsets);
                TableInfo _existingLyricOffsets = TableInfo.read(db, "lyric_offsets");
                if (!_infoLyricOffsets.equals(_existingLyricOffsets)) {
                    return new RoomOpenHelper.ValidationResult(false, "lyric_offsets(cn.prilezo.ycmusics.data.LyricOffsetEntity).\n Expected:\n" + _infoLyricOffsets + "\n Found:\n" + _existingLyricOffsets);
                }
                HashMap<String, TableInfo.Column> _columnsLyricsCache = new HashMap<>(6);
                _columnsLyricsCache.put("trackPath", new TableInfo.Column("trackPath", "TEXT", true, 1, null, 1));
                _columnsLyricsCache.put("trackName", new TableInfo.Column("trackName", "TEXT", true, 0, null, 1));
                _columnsLyricsCache.put("rawLyrics", new TableInfo.Column("rawLyrics", "TEXT", true, 0, null, 1));
                _columnsLyricsCache.put("plainText", new TableInfo.Column("plainText", "TEXT", true, 0, null, 1));
                _columnsLyricsCache.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                _columnsLyricsCache.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysLyricsCache = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesLyricsCache = new HashSet<>(0);
                TableInfo _infoLyricsCache = new TableInfo("lyrics_cache", _columnsLyricsCache, _foreignKeysLyricsCache, _indicesLyricsCache);
                TableInfo _existingLyricsCache = TableInfo.read(db, "lyrics_cache");
                if (!_infoLyricsCache.equals(_existingLyricsCache)) {
                    return new RoomOpenHelper.ValidationResult(false, "lyrics_cache(cn.prilezo.ycmusics.data.LyricsCacheEntity).\n Expected:\n" + _infoLyricsCache + "\n Found:\n" + _existingLyricsCache);
                }
                // Reached only when all four tables match exactly, which lets the open proceed.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5be24606ec6d890cbc7f5636bb359f94", "6e1ad9608013f7e863ef982fe8091881");
        // The file name comes from the Room configuration; a null name gives an in-memory database
        // with the framework SQLite helper.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Empty maps because no table here is FTS-backed and no view is declared, so the tracker
        // observes the four base tables directly.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracks", "playlists", "lyric_offsets", "lyrics_cache");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Room rejects this call on the main thread unless the builder allowed main-thread
        // queries, since deleting and vacuuming can block.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All four deletes share one transaction, so a failure in any of them rolls back the
            // earlier ones and no table is left half cleared.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `tracks`");
            _db.execSQL("DELETE FROM `playlists`");
            _db.execSQL("DELETE FROM `lyric_offsets`");
            _db.execSQL("DELETE FROM `lyrics_cache`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction is closed even when a delete
            // throws; without setTransactionSuccessful it rolls back.
            super.endTransaction();
            // A full WAL checkpoint is forced before VACUUM so the deleted pages are written back
            // to the main file that VACUUM then compacts.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds
            // an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Records which type converter classes the DAO implementation needs, so Room can check at
        // build time that each was supplied.
        _typeConvertersMap.put(MusicDao.class, MusicDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are declared, so this set is always empty.
        HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No auto-migrations exist; schema changes across versions depend on migrations supplied
        // through the builder or on destructive fallback.
        List<Migration> _autoMigrations = new ArrayList<>();
        return _autoMigrations;
    }

    @Override // cn.prilezo.ycmusics.data.MusicDatabase
    public MusicDao musicDao() {
        MusicDao musicDao;
        // Fast path without locking once the DAO exists; the synchronized block rechecks so
        // concurrent first callers still create only one instance.
        if (this._musicDao != null) {
            return this._musicDao;
        }
        synchronized (this) {
            if (this._musicDao == null) {
                this._musicDao = new MusicDao_Impl(this);
            }
            musicDao = this._musicDao;
        }
        return musicDao;
    }
}
