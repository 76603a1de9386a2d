/*
 * Creates, migrates and checks the SQLite schema behind TranscriptDatabase, and hands out one
 * lazily built DAO per table group. Opening runs through the RoomOpenDelegate from
 * createOpenDelegate: a new file gets createAllTables, an older one gets onPreMigrate, then its
 * migrations, then onPostMigrate, and any file is compared against the expected layout in
 * onValidateSchema. Three tables of searchable text each have an external-content FTS4 index that
 * four triggers keep in step. The same trigger SQL appears in createAllTables and onPostMigrate,
 * and the same FTS SQL in onValidateSchema, so those copies must change together.
 * createInvalidationTracker and clearAllTables repeat the same list of thirteen tables.
 */
package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete TranscriptDatabase whose DAO accessors each return one cached instance built on first
 * use, and whose schema callbacks describe thirteen tables keyed by the recording's displayName.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TranscriptDatabase_Impl : TranscriptDatabase() {
  /**
   * Every DAO is built lazily with this database as its argument; the default lazy is
   * synchronized, so concurrent first calls still produce one instance, which transcriptDao() then
   * returns on each call.
   */
  private val _transcriptDao: Lazy<TranscriptDao> = lazy {
    TranscriptDao_Impl(this)
  }

  /**
   * Backs noteDao(); it is not created until that accessor is first called.
   */
  private val _recordingNoteDao: Lazy<RecordingNoteDao> = lazy {
    RecordingNoteDao_Impl(this)
  }

  /**
   * Backs summaryDao().
   */
  private val _callSummaryDao: Lazy<CallSummaryDao> = lazy {
    CallSummaryDao_Impl(this)
  }

  /**
   * Backs speakerTurnsDao().
   */
  private val _speakerTurnsDao: Lazy<SpeakerTurnsDao> = lazy {
    SpeakerTurnsDao_Impl(this)
  }

  /**
   * Backs tagDao().
   */
  private val _recordingTagDao: Lazy<RecordingTagDao> = lazy {
    RecordingTagDao_Impl(this)
  }

  /**
   * Backs favouriteDao().
   */
  private val _recordingFavouriteDao: Lazy<RecordingFavouriteDao> = lazy {
    RecordingFavouriteDao_Impl(this)
  }

  /**
   * Backs flagDao().
   */
  private val _recordingFlagDao: Lazy<RecordingFlagDao> = lazy {
    RecordingFlagDao_Impl(this)
  }

  /**
   * Backs labelDao(), the last of the eight cached DAOs.
   */
  private val _recordingLabelDao: Lazy<RecordingLabelDao> = lazy {
    RecordingLabelDao_Impl(this)
  }

  /**
   * The delegate carries schema version 9 and two identity hashes; the first must equal the value
   * createAllTables stores in room_master_table, or an opened file will not be recognised as this
   * schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
        "798e1bb429b02dc7dd11ee496b6af771", "7d7ea6f0c4ee7722a0b04fff4f85df04") {
      // Every statement uses IF NOT EXISTS, so rerunning on a file that already holds some objects
      // skips those objects without error. Each content table is created before its FTS table and
      // triggers, because the triggers name both tables.
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per displayName; inserting a second row with the same name conflicts on the
        // primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcripts` (`displayName` TEXT NOT NULL, `state` TEXT NOT NULL, `modelId` TEXT, `language` TEXT, `updatedAt` INTEGER NOT NULL, `errorMessage` TEXT, PRIMARY KEY(`displayName`))")
        // Many segments may share one displayName, and nothing links them to transcripts, so
        // deleting a transcript leaves its segments in place. The autoincrement id is the rowid
        // that the FTS triggers use as docid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transcript_segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayName` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `text` TEXT NOT NULL, `speaker` TEXT)")
        // Non-unique index so fetching every segment of one recording does not scan the whole
        // table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_transcript_segments_displayName` ON `transcript_segments` (`displayName`)")
        // External-content FTS4 keeps only the search index and reads text from
        // transcript_segments by rowid = docid. It does not update itself when that table changes,
        // so the four triggers below maintain it.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `transcript_segments_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`transcript_segments`)")
        // Removal from an external-content FTS4 index must run before the row changes, while the
        // old text can still be read from the content table to find the terms to remove.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_UPDATE BEFORE UPDATE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_DELETE BEFORE DELETE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        // Together with the BEFORE UPDATE trigger, an update is a delete plus a re-insert:
        // changing rowid 5 from "hello" to "goodbye" removes the "hello" terms for docid 5 and
        // then indexes "goodbye" under docid 5.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_UPDATE AFTER UPDATE ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // New segments become searchable right after the insert, under their own rowid.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_INSERT AFTER INSERT ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // A TEXT primary key does not alias the rowid, so each note row still has a hidden integer
        // rowid, and that rowid, not displayName, is what the notes FTS index uses as docid.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_notes` (`displayName` TEXT NOT NULL, `text` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`displayName`))")
        // Indexes note text the same way as segment text, with the same unicode61 tokenizer.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `recording_notes_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`recording_notes`)")
        // Same four-trigger pattern as for segments, keyed on the notes table's hidden rowid.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_UPDATE BEFORE UPDATE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_DELETE BEFORE DELETE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_UPDATE AFTER UPDATE ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_INSERT AFTER INSERT ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        // peaks is stored as one TEXT value per recording; this table has no search index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_waveforms` (`displayName` TEXT NOT NULL, `peaks` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`displayName`))")
        // Only searchText feeds the FTS index; document and model are stored but cannot be found
        // by full-text search.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_summaries` (`displayName` TEXT NOT NULL, `document` TEXT NOT NULL, `model` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `searchText` TEXT NOT NULL, PRIMARY KEY(`displayName`))")
        // Indexes only the searchText column of call_summaries.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `call_summaries_fts` USING FTS4(`searchText` TEXT NOT NULL, tokenize=unicode61, content=`call_summaries`)")
        // Same four-trigger pattern, copying searchText rather than text into the index.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_UPDATE BEFORE UPDATE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_DELETE BEFORE DELETE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_UPDATE AFTER UPDATE ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_INSERT AFTER INSERT ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
        // One row of turns data per displayName; outgoing and updatedAt are integers that may not
        // be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `speaker_turns` (`displayName` TEXT NOT NULL, `turns` TEXT NOT NULL, `outgoing` INTEGER NOT NULL, `observedMap` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`displayName`))")
        // The composite key lets one recording carry many tags but the same displayName and tag
        // pair only once.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_tags` (`displayName` TEXT NOT NULL, `tag` TEXT NOT NULL, PRIMARY KEY(`displayName`, `tag`))")
        // The primary key starts with displayName, so this separate index is what serves lookups
        // by tag alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recording_tags_tag` ON `recording_tags` (`tag`)")
        // The table holds only the key column, so a recording counts as a favourite exactly when
        // its row exists; a second insert of the same name conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_favourites` (`displayName` TEXT NOT NULL, PRIMARY KEY(`displayName`))")
        // A recording may have many flags, but two flags at the same atMs for the same displayName
        // conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_flags` (`displayName` TEXT NOT NULL, `atMs` INTEGER NOT NULL, PRIMARY KEY(`displayName`, `atMs`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recording_flags_displayName` ON `recording_flags` (`displayName`)")
        // One label per displayName; subtitle is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_labels` (`displayName` TEXT NOT NULL, `label` TEXT NOT NULL, `subtitle` TEXT, PRIMARY KEY(`displayName`))")
        // room_master_table stores the identity hash that is compared with the delegate's hash
        // when the file is opened again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE under a fixed id keeps exactly one hash row, overwriting any earlier
        // value.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '798e1bb429b02dc7dd11ee496b6af771')")
      }

      // Drops all thirteen tables; SQLite drops a table's indexes and triggers with it, so none
      // are listed. room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transcripts`")
        connection.execSQL("DROP TABLE IF EXISTS `transcript_segments`")
        // FTS virtual tables are dropped with plain DROP TABLE, like ordinary tables.
        connection.execSQL("DROP TABLE IF EXISTS `transcript_segments_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_notes_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_waveforms`")
        connection.execSQL("DROP TABLE IF EXISTS `call_summaries`")
        connection.execSQL("DROP TABLE IF EXISTS `call_summaries_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `speaker_turns`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_tags`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_favourites`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_flags`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_labels`")
      }

      // Nothing is seeded after creation; every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection so that queries observing these tables are told
      // about later writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes the FTS sync triggers before any migration runs, so migration statements that
      // rebuild or rewrite the content tables do not fire triggers or collide with their names;
      // onPostMigrate puts them back.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Recreates the twelve FTS triggers removed in onPreMigrate, with the same SQL as
      // createAllTables, so migrated and freshly created files end with identical triggers.
      public override fun onPostMigrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_UPDATE BEFORE UPDATE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_BEFORE_DELETE BEFORE DELETE ON `transcript_segments` BEGIN DELETE FROM `transcript_segments_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_UPDATE AFTER UPDATE ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_transcript_segments_fts_AFTER_INSERT AFTER INSERT ON `transcript_segments` BEGIN INSERT INTO `transcript_segments_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_UPDATE BEFORE UPDATE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_BEFORE_DELETE BEFORE DELETE ON `recording_notes` BEGIN DELETE FROM `recording_notes_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_UPDATE AFTER UPDATE ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_recording_notes_fts_AFTER_INSERT AFTER INSERT ON `recording_notes` BEGIN INSERT INTO `recording_notes_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_UPDATE BEFORE UPDATE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_BEFORE_DELETE BEFORE DELETE ON `call_summaries` BEGIN DELETE FROM `call_summaries_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_UPDATE AFTER UPDATE ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_call_summaries_fts_AFTER_INSERT AFTER INSERT ON `call_summaries` BEGIN INSERT INTO `call_summaries_fts`(`docid`, `searchText`) VALUES (NEW.`rowid`, NEW.`searchText`); END")
      }

      // Checks the tables one by one in a fixed order, comparing the expected layout with what is
      // read from the file, and returns at the first mismatch; a file that passes every check
      // yields a valid result.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTranscripts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null, position in the primary key (1-based, 0
        // when not part of it) and default value; here displayName is non-null and the only key
        // column.
        _columnsTranscripts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("modelId", TableInfo.Column("modelId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("language", TableInfo.Column("language", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscripts.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets declare that the table should have no foreign keys and no indices.
        val _foreignKeysTranscripts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTranscripts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTranscripts: TableInfo = TableInfo("transcripts", _columnsTranscripts,
            _foreignKeysTranscripts, _indicesTranscripts)
        // read() inspects the live table through the connection rather than any stored
        // description.
        val _existingTranscripts: TableInfo = read(connection, "transcripts")
        // Equality covers the table name, columns, foreign keys and indices; any difference fails
        // the whole check.
        if (!_infoTranscripts.equals(_existingTranscripts)) {
          // The message names the table and entity, then prints the expected and found layouts one
          // after the other, so a mismatch can be diagnosed from the text alone.
          return ValidationResult(false, """
              |transcripts(com.evvirio.nimrecord.data.transcripts.db.TranscriptEntry).
              | Expected:
              |""".trimMargin() + _infoTranscripts + """
              |
              | Found:
              |""".trimMargin() + _existingTranscripts)
        }
        // The id column is non-null and primary key position 1, matching the autoincrement key in
        // createAllTables.
        val _columnsTranscriptSegments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTranscriptSegments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTranscriptSegments.put("speaker", TableInfo.Column("speaker", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTranscriptSegments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTranscriptSegments: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index must match the one created in createAllTables by name, non-unique
        // flag, column and ASC order.
        _indicesTranscriptSegments.add(TableInfo.Index("index_transcript_segments_displayName",
            false, listOf("displayName"), listOf("ASC")))
        val _infoTranscriptSegments: TableInfo = TableInfo("transcript_segments",
            _columnsTranscriptSegments, _foreignKeysTranscriptSegments,
            _indicesTranscriptSegments)
        val _existingTranscriptSegments: TableInfo = read(connection, "transcript_segments")
        if (!_infoTranscriptSegments.equals(_existingTranscriptSegments)) {
          return ValidationResult(false, """
              |transcript_segments(com.evvirio.nimrecord.data.transcripts.db.TranscriptSegmentEntry).
              | Expected:
              |""".trimMargin() + _infoTranscriptSegments + """
              |
              | Found:
              |""".trimMargin() + _existingTranscriptSegments)
        }
        // FTS tables are checked by their column set and by options parsed from the CREATE
        // statement, so this SQL must stay equivalent to the statement in createAllTables.
        val _columnsTranscriptSegmentsFts: MutableSet<String> = mutableSetOf()
        _columnsTranscriptSegmentsFts.add("text")
        val _infoTranscriptSegmentsFts: FtsTableInfo =
            FtsTableInfo("transcript_segments_fts", _columnsTranscriptSegmentsFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `transcript_segments_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`transcript_segments`)")
        // Reads the existing FTS table's columns and options back from the file for comparison.
        val _existingTranscriptSegmentsFts: FtsTableInfo = FtsTableInfo.Companion.read(connection,
            "transcript_segments_fts")
        if (!_infoTranscriptSegmentsFts.equals(_existingTranscriptSegmentsFts)) {
          return ValidationResult(false, """
              |transcript_segments_fts(com.evvirio.nimrecord.data.transcripts.db.TranscriptSegmentFts).
              | Expected:
              |""".trimMargin() + _infoTranscriptSegmentsFts + """
              |
              | Found:
              |""".trimMargin() + _existingTranscriptSegmentsFts)
        }
        // Notes are keyed by displayName alone, at primary key position 1.
        val _columnsRecordingNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingNotes.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingNotes.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingNotes.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingNotes: TableInfo = TableInfo("recording_notes", _columnsRecordingNotes,
            _foreignKeysRecordingNotes, _indicesRecordingNotes)
        val _existingRecordingNotes: TableInfo = read(connection, "recording_notes")
        if (!_infoRecordingNotes.equals(_existingRecordingNotes)) {
          return ValidationResult(false, """
              |recording_notes(com.evvirio.nimrecord.data.transcripts.db.RecordingNoteEntry).
              | Expected:
              |""".trimMargin() + _infoRecordingNotes + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingNotes)
        }
        // The expected notes index has the single text column and the same options as in
        // createAllTables.
        val _columnsRecordingNotesFts: MutableSet<String> = mutableSetOf()
        _columnsRecordingNotesFts.add("text")
        val _infoRecordingNotesFts: FtsTableInfo = FtsTableInfo("recording_notes_fts",
            _columnsRecordingNotesFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `recording_notes_fts` USING FTS4(`text` TEXT NOT NULL, tokenize=unicode61, content=`recording_notes`)")
        val _existingRecordingNotesFts: FtsTableInfo = FtsTableInfo.Companion.read(connection,
            "recording_notes_fts")
        if (!_infoRecordingNotesFts.equals(_existingRecordingNotesFts)) {
          return ValidationResult(false, """
              |recording_notes_fts(com.evvirio.nimrecord.data.transcripts.db.RecordingNoteFts).
              | Expected:
              |""".trimMargin() + _infoRecordingNotesFts + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingNotesFts)
        }
        // Waveforms have no FTS table, so only the ordinary layout is checked.
        val _columnsRecordingWaveforms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingWaveforms.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingWaveforms.put("peaks", TableInfo.Column("peaks", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingWaveforms.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingWaveforms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingWaveforms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingWaveforms: TableInfo = TableInfo("recording_waveforms",
            _columnsRecordingWaveforms, _foreignKeysRecordingWaveforms, _indicesRecordingWaveforms)
        val _existingRecordingWaveforms: TableInfo = read(connection, "recording_waveforms")
        if (!_infoRecordingWaveforms.equals(_existingRecordingWaveforms)) {
          return ValidationResult(false, """
              |recording_waveforms(com.evvirio.nimrecord.data.transcripts.db.RecordingWaveformEntry).
              | Expected:
              |""".trimMargin() + _infoRecordingWaveforms + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingWaveforms)
        }
        // All five summary columns are non-null, with displayName as the key.
        val _columnsCallSummaries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallSummaries.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("document", TableInfo.Column("document", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("model", TableInfo.Column("model", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCallSummaries.put("searchText", TableInfo.Column("searchText", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallSummaries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallSummaries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallSummaries: TableInfo = TableInfo("call_summaries", _columnsCallSummaries,
            _foreignKeysCallSummaries, _indicesCallSummaries)
        val _existingCallSummaries: TableInfo = read(connection, "call_summaries")
        if (!_infoCallSummaries.equals(_existingCallSummaries)) {
          return ValidationResult(false, """
              |call_summaries(com.evvirio.nimrecord.data.transcripts.db.CallSummaryEntry).
              | Expected:
              |""".trimMargin() + _infoCallSummaries + """
              |
              | Found:
              |""".trimMargin() + _existingCallSummaries)
        }
        // Only searchText is expected in the summaries index, matching its CREATE statement.
        val _columnsCallSummariesFts: MutableSet<String> = mutableSetOf()
        _columnsCallSummariesFts.add("searchText")
        val _infoCallSummariesFts: FtsTableInfo = FtsTableInfo("call_summaries_fts",
            _columnsCallSummariesFts,
            "CREATE VIRTUAL TABLE IF NOT EXISTS `call_summaries_fts` USING FTS4(`searchText` TEXT NOT NULL, tokenize=unicode61, content=`call_summaries`)")
        val _existingCallSummariesFts: FtsTableInfo = FtsTableInfo.Companion.read(connection,
            "call_summaries_fts")
        if (!_infoCallSummariesFts.equals(_existingCallSummariesFts)) {
          return ValidationResult(false, """
              |call_summaries_fts(com.evvirio.nimrecord.data.transcripts.db.CallSummaryFts).
              | Expected:
              |""".trimMargin() + _infoCallSummariesFts + """
              |
              | Found:
              |""".trimMargin() + _existingCallSummariesFts)
        }
        // outgoing is expected as a non-null INTEGER column.
        val _columnsSpeakerTurns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSpeakerTurns.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("turns", TableInfo.Column("turns", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("observedMap", TableInfo.Column("observedMap", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeakerTurns.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSpeakerTurns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSpeakerTurns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSpeakerTurns: TableInfo = TableInfo("speaker_turns", _columnsSpeakerTurns,
            _foreignKeysSpeakerTurns, _indicesSpeakerTurns)
        val _existingSpeakerTurns: TableInfo = read(connection, "speaker_turns")
        if (!_infoSpeakerTurns.equals(_existingSpeakerTurns)) {
          return ValidationResult(false, """
              |speaker_turns(com.evvirio.nimrecord.data.transcripts.db.SpeakerTurnsEntry).
              | Expected:
              |""".trimMargin() + _infoSpeakerTurns + """
              |
              | Found:
              |""".trimMargin() + _existingSpeakerTurns)
        }
        // displayName at key position 1 and tag at position 2 encode the composite key order
        // (displayName, tag); swapping the numbers would describe a different key and fail the
        // check.
        val _columnsRecordingTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingTags.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingTags.put("tag", TableInfo.Column("tag", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingTags: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must match the tag index created in createAllTables.
        _indicesRecordingTags.add(TableInfo.Index("index_recording_tags_tag", false,
            listOf("tag"), listOf("ASC")))
        val _infoRecordingTags: TableInfo = TableInfo("recording_tags", _columnsRecordingTags,
            _foreignKeysRecordingTags, _indicesRecordingTags)
        val _existingRecordingTags: TableInfo = read(connection, "recording_tags")
        if (!_infoRecordingTags.equals(_existingRecordingTags)) {
          return ValidationResult(false, """
              |recording_tags(com.evvirio.nimrecord.data.transcripts.db.RecordingTagEntry).
              | Expected:
              |""".trimMargin() + _infoRecordingTags + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingTags)
        }
        // A one-column table whose only column is its key.
        val _columnsRecordingFavourites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingFavourites.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingFavourites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingFavourites: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingFavourites: TableInfo = TableInfo("recording_favourites",
            _columnsRecordingFavourites, _foreignKeysRecordingFavourites,
            _indicesRecordingFavourites)
        val _existingRecordingFavourites: TableInfo = read(connection, "recording_favourites")
        if (!_infoRecordingFavourites.equals(_existingRecordingFavourites)) {
          return ValidationResult(false, """
              |recording_favourites(com.evvirio.nimrecord.data.transcripts.db.RecordingFavouriteEntry).
              | Expected:
              |""".trimMargin() + _infoRecordingFavourites + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingFavourites)
        }
        // atMs at key position 2 places it after displayName in the composite key.
        val _columnsRecordingFlags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingFlags.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingFlags.put("atMs", TableInfo.Column("atMs", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingFlags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingFlags: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must match the displayName index created on recording_flags.
        _indicesRecordingFlags.add(TableInfo.Index("index_recording_flags_displayName", false,
            listOf("displayName"), listOf("ASC")))
        val _infoRecordingFlags: TableInfo = TableInfo("recording_flags", _columnsRecordingFlags,
            _foreignKeysRecordingFlags, _indicesRecordingFlags)
        val _existingRecordingFlags: TableInfo = read(connection, "recording_flags")
        if (!_infoRecordingFlags.equals(_existingRecordingFlags)) {
          return ValidationResult(false, """
              |recording_flags(com.evvirio.nimrecord.data.transcripts.db.RecordingFlagEntry).
              | Expected:
              |""".trimMargin() + _infoRecordingFlags + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingFlags)
        }
        // subtitle is the one column expected to allow null here.
        val _columnsRecordingLabels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingLabels.put("displayName", TableInfo.Column("displayName", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingLabels.put("label", TableInfo.Column("label", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingLabels.put("subtitle", TableInfo.Column("subtitle", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingLabels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingLabels: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingLabels: TableInfo = TableInfo("recording_labels", _columnsRecordingLabels,
            _foreignKeysRecordingLabels, _indicesRecordingLabels)
        val _existingRecordingLabels: TableInfo = read(connection, "recording_labels")
        if (!_infoRecordingLabels.equals(_existingRecordingLabels)) {
          return ValidationResult(false, """
              |recording_labels(com.evvirio.nimrecord.data.transcripts.db.RecordingLabelEntry).
              | Expected:
              |""".trimMargin() + _infoRecordingLabels + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingLabels)
        }
        // Reached only when all thirteen tables match, so no message is needed.
        return ValidationResult(true, null)
      }
    }
    // The delegate keeps no state of its own; each callback works only through the connection it
    // is given.
    return _openDelegate
  }

  /**
   * Maps each FTS table to its content table so that a query reading an FTS table is invalidated
   * by writes to the content table behind it. The view map is empty because the schema defines no
   * views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    _shadowTablesMap.put("transcript_segments_fts", "transcript_segments")
    _shadowTablesMap.put("recording_notes_fts", "recording_notes")
    _shadowTablesMap.put("call_summaries_fts", "call_summaries")
    // Lists every table that can be observed; a table left out of this list could not notify
    // observers of changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transcripts",
        "transcript_segments", "transcript_segments_fts", "recording_notes",
        "recording_notes_fts", "recording_waveforms", "call_summaries", "call_summaries_fts",
        "speaker_turns", "recording_tags", "recording_favourites", "recording_flags",
        "recording_labels")
  }

  /**
   * Deletes every row but keeps the schema; false states that no foreign keys need special
   * handling while clearing. Rows removed from the content tables also fire the FTS delete
   * triggers.
   */
  public override fun clearAllTables() {
    super.performClear(false, "transcripts", "transcript_segments", "transcript_segments_fts",
        "recording_notes", "recording_notes_fts", "recording_waveforms", "call_summaries",
        "call_summaries_fts", "speaker_turns", "recording_tags", "recording_favourites",
        "recording_flags", "recording_labels")
  }

  /**
   * Lists, for each DAO type, the converter classes its implementation asks for, so Room can
   * confirm each one was provided to the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TranscriptDao::class, TranscriptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingNoteDao::class, RecordingNoteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallSummaryDao::class, CallSummaryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SpeakerTurnsDao::class, SpeakerTurnsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingTagDao::class, RecordingTagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingFavouriteDao::class,
        RecordingFavouriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingFlagDao::class, RecordingFlagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingLabelDao::class, RecordingLabelDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * An empty set: no automatic migration needs a spec object.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations, so opening a file with an older schema version depends on migrations
   * supplied elsewhere to the database builder.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its cached DAO, creating it on the first call only.
   */
  public override fun transcriptDao(): TranscriptDao = _transcriptDao.value

  /**
   * Same instance on every call, shared by all callers of this database.
   */
  public override fun noteDao(): RecordingNoteDao = _recordingNoteDao.value

  /**
   * Summaries DAO, cached the same way.
   */
  public override fun summaryDao(): CallSummaryDao = _callSummaryDao.value

  /**
   * Speaker turns DAO, cached the same way.
   */
  public override fun speakerTurnsDao(): SpeakerTurnsDao = _speakerTurnsDao.value

  /**
   * Tag DAO, cached the same way.
   */
  public override fun tagDao(): RecordingTagDao = _recordingTagDao.value

  /**
   * Favourite DAO, cached the same way.
   */
  public override fun favouriteDao(): RecordingFavouriteDao = _recordingFavouriteDao.value

  /**
   * Flag DAO, cached the same way.
   */
  public override fun flagDao(): RecordingFlagDao = _recordingFlagDao.value

  /**
   * Label DAO, the last of the eight accessors.
   */
  public override fun labelDao(): RecordingLabelDao = _recordingLabelDao.value
}
