package com.evvirio.nimrecord.services.recording

/**
 * Exception thrown when audio pipeline initialization fails.
 * Carries a user-friendly message alongside the technical one.
 */
class PipelineInitializationException(
    val userFriendlyMessage: String,
    technicalLogMessage: String,
    cause: Throwable? = null,
) : Exception(technicalLogMessage, cause)
