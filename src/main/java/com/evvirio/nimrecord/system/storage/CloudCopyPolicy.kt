package com.evvirio.nimrecord.system.storage

import com.evvirio.nimrecord.data.recordings.ImportedRecording

/** Chooses whether a newly saved local clip should also go to cloud storage. */
object CloudCopyPolicy {
    /**
     * Attempt counts start at zero, so with 10 the last allowed attempt is count 9.
     */
    const val MAX_ATTEMPTS = 10
    private const val STAGING_MARKER = ".cvpart"
    /**
     * An existing cloud file counts as partial only when both sizes are known and differ;
     * otherwise it counts as complete.
     */
    fun verdict(existingSize: Long, sourceSize: Long): ExistingCopyVerdict =
        if (existingSize > 0 && sourceSize > 0 && existingSize != sourceSize) ExistingCopyVerdict.PARTIAL
        else ExistingCopyVerdict.COMPLETE

    /** True on the final allowed attempt. */
    fun isLastAttempt(runAttemptCount: Int): Boolean = runAttemptCount >= MAX_ATTEMPTS - 1

    /** The local reference is only dropped once a requested deletion actually succeeded. */
    fun shouldClearLocalReference(deleteRequested: Boolean, deletionSucceeded: Boolean): Boolean =
        deleteRequested && deletionSucceeded

    /** Inserts the staging marker before the extension, or appends it when there is none. */
    fun stagingNameFor(displayName: String): String {
        // Requiring dot > 0 keeps a leading-dot name whole, so ".hidden" becomes ".hidden.cvpart"
        // and "a.m4a" becomes "a.cvpart.m4a".
        val dot = displayName.lastIndexOf('.')
        return if (dot > 0) displayName.substring(0, dot) + STAGING_MARKER + displayName.substring(dot)
        else displayName + STAGING_MARKER
    }

    /**
     * The marker may sit anywhere in the name, so any name containing it counts as staging.
     */
    fun isStagingName(name: String): Boolean = name.contains(STAGING_MARKER)

    /** Imported recordings are never sent to the cloud. */
    fun mayGoToCloud(displayName: String): Boolean = !ImportedRecording.isImported(displayName)
}
