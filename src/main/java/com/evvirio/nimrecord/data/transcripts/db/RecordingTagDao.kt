package com.evvirio.nimrecord.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Tag equality in WHERE, DISTINCT and GROUP BY is case-sensitive. COLLATE NOCASE only affects
 * ordering, so "Work" and "work" are two separate tags.
 */
@Dao
interface RecordingTagDao {

    /** Live set of recordings that carry [tag], by document display name. */
    @Query("SELECT displayName FROM recording_tags WHERE tag = :tag")
    fun observeTagged(tag: String): Flow<List<String>>

    /**
     * A row that conflicts with an existing one is skipped silently. The existing row, including
     * its fields, is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun add(entry: RecordingTagEntry)

    /**
     * Removing a pair that is not present changes nothing.
     */
    @Query("DELETE FROM recording_tags WHERE displayName = :displayName AND tag = :tag")
    suspend fun remove(displayName: String, tag: String)

    /** Every distinct tag, sorted. */
    @Query("SELECT DISTINCT tag FROM recording_tags ORDER BY tag COLLATE NOCASE")
    suspend fun allTags(): List<String>

    /** Tags currently on [displayName]. */
    @Query("SELECT tag FROM recording_tags WHERE displayName = :displayName ORDER BY tag COLLATE NOCASE")
    suspend fun tagsFor(displayName: String): List<String>

    /**
     * Live tag cloud: each distinct tag with how many recordings carry it,
     * most-used first.
     */
    @Query(
        "SELECT tag AS tag, COUNT(*) AS count FROM recording_tags " +
            "GROUP BY tag ORDER BY count DESC, tag COLLATE NOCASE",
    )
    /**
     * Rows with equal counts are ordered by tag name, ignoring case. The count alias must match
     * the TagCount field it fills.
     */
    fun observeAll(): Flow<List<TagCount>>

    /** Every assignment as a live list of entries. */
    @Query("SELECT * FROM recording_tags")
    fun observeAllAssignments(): Flow<List<RecordingTagEntry>>

    /** Live tags on [displayName], sorted. */
    @Query("SELECT tag FROM recording_tags WHERE displayName = :displayName ORDER BY tag COLLATE NOCASE")
    fun observeFor(displayName: String): Flow<List<String>>

    /** Drop every tag on [displayName]. */
    @Query("DELETE FROM recording_tags WHERE displayName = :displayName")
    suspend fun deleteFor(displayName: String)

    /**
     * Rename a tag across every recording: each assignment of [from] becomes
     * [to]; recordings that already carry [to] keep a single row.
     */
    @Query("UPDATE OR REPLACE recording_tags SET tag = :to WHERE tag = :from")
    suspend fun renameEverywhere(from: String, to: String)

    /** Delete [tag] from every recording that carries it. */
    @Query("DELETE FROM recording_tags WHERE tag = :tag")
    suspend fun deleteEverywhere(tag: String)
}
