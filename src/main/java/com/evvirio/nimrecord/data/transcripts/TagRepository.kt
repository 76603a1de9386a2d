package com.evvirio.nimrecord.data.transcripts

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.db.RecordingTagEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import kotlinx.coroutines.flow.Flow

/** The user's filing tags on recordings; names are kept canonical by [TagName]. */
object TagRepository {

    private fun dao(context: Context) = TranscriptDatabase.get(context).tagDao()

    /** Tags [displayName] with [text], spelled as an existing tag when one matches ignoring case. */
    suspend fun add(context: Context, displayName: String, text: String) {
        val dao = dao(context)
        val tag = TagName.canonical(text, dao.allTags()) ?: return
        dao.add(RecordingTagEntry(displayName, tag))
    }

    suspend fun remove(context: Context, displayName: String, tag: String) = dao(context).remove(displayName, tag)

    /** Renames [tag] on every recording; a name another tag has merges the two. */
    suspend fun rename(context: Context, tag: String, newName: String) {
        val dao = dao(context)
        val target = TagName.canonical(newName, dao.allTags() - tag) ?: return
        if (target != tag) dao.renameEverywhere(tag, target)
    }

    suspend fun deleteEverywhere(context: Context, tag: String) = dao(context).deleteEverywhere(tag)

    /** Live tags per recording name. */
    fun assignments(context: Context): Flow<Map<String, Set<String>>> =
        TagRepositoryAssignmentsMapClosure(dao(context).observeAllAssignments())
}
