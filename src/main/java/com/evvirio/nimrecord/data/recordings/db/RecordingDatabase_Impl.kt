/*
 * Implements RecordingDatabase on Room, backed by the two tables `recordings` and `merge_parts`.
 * createOpenDelegate supplies the schema callbacks Room uses on open: createAllTables builds a
 * fresh file, onValidateSchema checks that the live tables match the entity definitions, and
 * onOpen starts change tracking. The invalidation tracker and clearAllTables cover the same two
 * tables. Both DAOs are built lazily around this instance, so they share its connections and its
 * tracker. No auto-migrations or migration spec classes are declared.
 */
package com.evvirio.nimrecord.data.recordings.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class RecordingDatabase_Impl : RecordingDatabase() {
  /**
   * lazy means each DAO is constructed at most once, on the first accessor call; the default
   * synchronized mode makes concurrent first calls share that one instance.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  private val _mergePartDao: Lazy<MergePartDao> = lazy {
    MergePartDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 3. Room compares the identity hash stored in room_master_table against
    // these hashes to catch a schema that changed without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "65d51fea3f15d35bff8d4a895b4a6f9f", "d6559c8c57eb8d0f8ff5b8c7aa85c218") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only displayName and lastModified are NOT NULL. The URI, size and duration columns may
        // hold null, and displayName as primary key allows one row per name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`displayName` TEXT NOT NULL, `localUri` TEXT, `driveUri` TEXT, `localSizeBytes` INTEGER, `driveSizeBytes` INTEGER, `lastModified` INTEGER NOT NULL, `durationSeconds` INTEGER, PRIMARY KEY(`displayName`))")
        // The composite key (mergedName, position) allows one part per position within each merged
        // name; inserting an existing pair conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `merge_parts` (`mergedName` TEXT NOT NULL, `position` INTEGER NOT NULL, `partName` TEXT NOT NULL, `frameStart` INTEGER NOT NULL, `frameCount` INTEGER NOT NULL, `startTimeUs` INTEGER NOT NULL, `durationUs` INTEGER NOT NULL, `originalLastModified` INTEGER NOT NULL, `encoderDelayUs` INTEGER NOT NULL, `encoderPaddingUs` INTEGER NOT NULL, PRIMARY KEY(`mergedName`, `position`))")
        // partName is not the leading key column, so this index is what lets queries filtered by
        // partName avoid a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_merge_parts_partName` ON `merge_parts` (`partName`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id. The hash written here must
        // equal the first hash passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '65d51fea3f15d35bff8d4a895b4a6f9f')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the entity tables are dropped here; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `merge_parts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // This runs on every open, so observers are notified after writes to either table.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds in the
      // file. The first mismatch returns a failure carrying Expected/Found text, so merge_parts is
      // only checked once recordings passes.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, notNull and primary-key position, where 1 is the first key
        // column and 0 means not part of the key. Here displayName is TEXT NOT NULL at key
        // position 1.
        _columnsRecordings.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("driveUri", TableInfo.Column("driveUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("localSizeBytes", TableInfo.Column("localSizeBytes", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("driveSizeBytes", TableInfo.Column("driveSizeBytes", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("lastModified", TableInfo.Column("lastModified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty, so a live recordings table with any extra index or foreign key
        // fails validation.
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings,
            _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |recordings(com.evvirio.nimrecord.data.recordings.db.RecordingEntry).
              | Expected:
              |""".trimMargin() + _infoRecordings + """
              |
              | Found:
              |""".trimMargin() + _existingRecordings)
        }
        val _columnsMergeParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMergeParts.put("mergedName", TableInfo.Column("mergedName", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Key position 2 places position after mergedName, matching PRIMARY KEY(`mergedName`,
        // `position`) in createAllTables.
        _columnsMergeParts.put("position", TableInfo.Column("position", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("partName", TableInfo.Column("partName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("frameStart", TableInfo.Column("frameStart", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("frameCount", TableInfo.Column("frameCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("startTimeUs", TableInfo.Column("startTimeUs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("durationUs", TableInfo.Column("durationUs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("originalLastModified", TableInfo.Column("originalLastModified",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("encoderDelayUs", TableInfo.Column("encoderDelayUs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMergeParts.put("encoderPaddingUs", TableInfo.Column("encoderPaddingUs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMergeParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMergeParts: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index is non-unique and ascending on partName. It must stay in step with
        // the CREATE INDEX statement, or a freshly created database fails its own validation.
        _indicesMergeParts.add(TableInfo.Index("index_merge_parts_partName", false,
            listOf("partName"), listOf("ASC")))
        val _infoMergeParts: TableInfo = TableInfo("merge_parts", _columnsMergeParts,
            _foreignKeysMergeParts, _indicesMergeParts)
        val _existingMergeParts: TableInfo = read(connection, "merge_parts")
        if (!_infoMergeParts.equals(_existingMergeParts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |merge_parts(com.evvirio.nimrecord.data.recordings.db.MergePartEntry).
              | Expected:
              |""".trimMargin() + _infoMergeParts + """
              |
              | Found:
              |""".trimMargin() + _existingMergeParts)
        }
        // Reached only when both tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because neither table has FTS shadow tables and there are no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The trailing names are the tables whose writes notify observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "merge_parts")
  }

  public override fun clearAllTables() {
    // The false argument means no foreign keys need handling, which matches the empty foreign-key
    // sets in validation.
    super.performClear(false, "recordings", "merge_parts")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Maps each DAO interface to the type converters its implementation reports needing.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MergePartDao::class, MergePartDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call constructs the DAO, and later calls return the same object.
   */
  public override fun recordingDao(): RecordingDao = _recordingDao.value

  public override fun mergePartDao(): MergePartDao = _mergePartDao.value
}
