package com.evvirio.nimrecord.data.transcripts

import android.content.Context
import com.evvirio.nimrecord.data.transcripts.db.RecordingFavouriteEntry
import com.evvirio.nimrecord.data.transcripts.db.TranscriptDatabase
import kotlinx.coroutines.flow.Flow

/** Starred recordings. */
object FavouriteRepository {

    private fun dao(context: Context) = TranscriptDatabase.get(context).favouriteDao()

    /** Stars [displayName], or unstars it when it [isFavourite] now. */
    suspend fun toggle(context: Context, displayName: String, isFavourite: Boolean) {
        if (isFavourite) dao(context).remove(displayName) else dao(context).add(RecordingFavouriteEntry(displayName))
    }

    /** Live names of the starred recordings. */
    fun favourites(context: Context): Flow<List<String>> = dao(context).observeAll()
}
