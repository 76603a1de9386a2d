package com.evvirio.nimrecord.data.recordings

import android.content.Context
import com.evvirio.nimrecord.data.recordings.db.RecordingDatabase
import com.evvirio.nimrecord.system.permissions.PermissionChecks
import com.evvirio.nimrecord.transcription.AudioDecoder
import com.evvirio.nimrecord.utils.AppLogger
import com.evvirio.nimrecord.utils.VoicemailLabel
import kotlinx.coroutines.CoroutineScope

internal class RecordingsRepositoryListRecordingsClosure2(
    private val context: Context,
) : suspend (CoroutineScope) -> List<RecordingsRepository.RecordingItem> {

    override suspend fun invoke(scope: CoroutineScope): List<RecordingsRepository.RecordingItem> = try {
        // Import into the catalogue if it is empty, then read the catalogue.
        RecordingCatalog.importIfEmpty(context, RecordingsRepositoryListRecordingsClosure2x1x1(context))
        val all = RecordingCatalog.all(context)
        val items = all.mapNotNull { with(RecordingsRepository) { it.toItem() } }
        val hasContacts = PermissionChecks.hasContactsPermission(context)
        // Resolve a label once per phone number.
        val cache = HashMap<String, String>()
        // Call matches keyed by start time, used for both duration and
        // incoming/outgoing direction.
        val byTime = CallDurationLookup.matchesFor(context, items.mapNotNull { it.startedAtMillis })
        // Names of parts merged into other recordings; their matched call
        // duration is not used.
        val mergedAway = runCatching { RecordingDatabase.get(context).mergePartDao().allMergedNames().toSet() }
            .getOrDefault(emptySet())
        val t0 = System.nanoTime()
        var probed = 0
        items.map { item ->
            val match = item.startedAtMillis?.let { byTime[it] }
            // Duration: the matched call's value first, then the stored one;
            // probe the file only as a fallback (memoised in the catalogue).
            val duration = when {
                // A merged part skips its call match and falls back to the stored duration, or to
                // a probe.
                item.displayName in mergedAway -> null
                match != null -> match.durationSeconds
                else -> null
            } ?: item.durationSeconds ?: item.localUri?.let { uri ->
                probed++
                val ms = AudioDecoder.durationMs(context, uri).takeIf { it > 0 }
                // Round to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. A zero or
                // negative decode result has already become null.
                val secs = ms?.let { (it + 500) / 1000 }
                // Persist only a real decode result.
                if (secs != null) {
                    RecordingCatalog.setDuration(context, item.displayName, secs)
                }
                secs
            }
            val withDuration = if (duration != null) item.copy(durationSeconds = duration) else item
            // A carrier call's direction is unknown from its name — recover it
            // from the matched call.
            val direction = when {
                // A direction already known from the recording wins. The matched call only fills
                // in carrier calls.
                withDuration.direction != null -> withDuration.direction
                match != null && RecordingsRepository.isCarrierCallWithoutDirection(withDuration.displayName) ->
                    if (match.isIncoming) RecordingDirection.INCOMING else RecordingDirection.OUTGOING
                else -> withDuration.direction
            }
            val directed = if (direction != withDuration.direction) withDuration.copy(direction = direction) else withDuration

            val number = directed.number?.takeIf { it.isNotBlank() }
                ?: directed.contactName?.takeIf { RecordingsRepository.looksLikePhoneNumber(it) }
            // With no usable number there is nothing to label, so the item is kept as it is.
            if (number == null) return@map directed
            // A miss is cached as "" so that a repeated number is not looked up again. An empty
            // label leaves the name unchanged.
            val label = cache.getOrPut(number) {
                (if (hasContacts) RecordingsRepository.lookupContactName(context, number) else null)
                    ?: VoicemailLabel.labelOrNull(context, number)
                    ?: ""
            }
            if (label.isNotEmpty()) directed.copy(contactName = label) else directed
        }.also {
            val ms = (System.nanoTime() - t0) / 1_000_000
            AppLogger.i("CV:RecordingsRepo", "Listed ${it.size} recordings in ${ms}ms ($probed duration probe(s))")
        }
    } catch (t: Throwable) {
        // Any failure, including in the import, gives an empty list rather than an error.
        AppLogger.w("CV:RecordingsRepo", "Failed to list recordings: ${t.message}")
        emptyList()
    }
}
