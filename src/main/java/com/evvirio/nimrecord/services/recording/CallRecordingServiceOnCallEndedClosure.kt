package com.evvirio.nimrecord.services.recording

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * Catalogues the finished carrier-call recording [name] in the one step the VoIP path uses
 * ([VoipRecordingCoordinatorOnCallEndedClosure14]): VOICE_CALL carries the far side, so it was
 * heard, and the file is routed to storage as [mime].
 */
internal class CallRecordingServiceOnCallEndedClosure(
    private val context: Context,
    private val safUri: Uri,
    private val name: String,
    private val mime: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        VoipRecordingCoordinator.codecMime = mime
        VoipRecordingCoordinatorOnCallEndedClosure14(context, safUri, name, farHeard = true).invoke(scope)
    }
}
