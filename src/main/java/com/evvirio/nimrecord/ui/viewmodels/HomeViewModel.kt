package com.evvirio.nimrecord.ui.viewmodels

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.CallLog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.evvirio.nimrecord.data.AppPreferences
import com.evvirio.nimrecord.data.RecordingState
import com.evvirio.nimrecord.data.health.SetupFingerprint
import com.evvirio.nimrecord.data.health.SetupHealth
import com.evvirio.nimrecord.data.health.SetupHealthDeriver
import com.evvirio.nimrecord.data.health.SetupHealthStore
import com.evvirio.nimrecord.data.merge.MergePhase
import com.evvirio.nimrecord.data.merge.MergeService
import com.evvirio.nimrecord.data.recordings.ImportedRecording
import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.data.recordings.db.RecordingDatabase
import com.evvirio.nimrecord.data.transcripts.FavouriteRepository
import com.evvirio.nimrecord.data.transcripts.TagRepository
import com.evvirio.nimrecord.integrations.adb.AdbShell
import com.evvirio.nimrecord.integrations.adb.UsbSetResult
import com.evvirio.nimrecord.server.RecorderConnection
import com.evvirio.nimrecord.services.recording.DaemonKeepAliveService
import com.evvirio.nimrecord.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.Collator
import java.text.DateFormat

/** Home: the recordings list and its actions, playback, and the recorder's status and setup health. */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /** The recorder's state as the status card tells it; only [READY] records calls. */
    enum class HomeStatus {
        NO_FOLDER, RECORDING_OFF, UPDATE_REGRANT_NEEDED, RECOVERING, CONNECTING, NOT_CONNECTED, READY;

        fun isReady(): Boolean = this == READY
    }

    /** How the list is ordered. */
    enum class SortOrder { NEWEST, OLDEST, NAME, LONGEST }

    data class HomeUiState(
        val status: HomeStatus = HomeStatus.CONNECTING,
        val isLoading: Boolean = true,
        val recordings: List<RecordingsRepository.RecordingItem> = emptyList(),
        val mergedNames: Set<String> = emptySet(),
        val health: SetupHealth? = null,
        val favourites: Set<String> = emptySet(),
        val favouritesOnly: Boolean = false,
        val assignments: Map<String, Set<String>> = emptyMap(),
        val tagFilter: String? = null,
        val sortOrder: SortOrder = SortOrder.NEWEST,
        val installInProgress: Boolean = false,
        val installPercent: Int = -1,
        val updatePopupTag: String? = null,
        val availableUpdateTag: String? = null,
    ) {
        /** The name the list sorts by: the contact, else the number, else the file name. */
        fun sortName(item: RecordingsRepository.RecordingItem): String = item.contactName ?: item.number ?: item.displayName

        /** The list as shown: favourites only or one tag when asked, in [sortOrder]. */
        val visibleRecordings: List<RecordingsRepository.RecordingItem>
            get() {
                val shown = recordings.filter { item ->
                    (!favouritesOnly || item.displayName in favourites) &&
                        (tagFilter == null || tagFilter in assignments[item.displayName].orEmpty())
                }
                return when (sortOrder) {
                    SortOrder.NEWEST -> shown.sortedWith(HomeViewModelHomeUiStateSortedByClosure()).reversed()
                    SortOrder.OLDEST -> shown.sortedWith(HomeViewModelHomeUiStateSortedByClosure())
                    SortOrder.NAME -> shown.sortedWith(HomeViewModelHomeUiStateCompareByClosure(collator(), this))
                    SortOrder.LONGEST -> shown.sortedWith(HomeViewModelHomeUiStateSortedByDescendingClosure())
                }
            }

        /** Every tag with the number of recordings carrying it, most used first, then by name. */
        val tagCounts: List<Map.Entry<String, Int>>
            get() = HomeViewModelHomeUiStateGroupingByClosure(assignments.values.flatten()).eachCount().entries
                .sortedWith(HomeViewModelHomeUiStateThenByClosure(HomeViewModelHomeUiStateCompareByDescendingClosure(), collator()))

        private fun collator(): Comparator<String> = Collator.getInstance().let { c -> Comparator { a, b -> c.compare(a, b) } }
    }

    internal val appContext: Context = application.applicationContext
    internal val preferences = AppPreferences(appContext)
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    internal var lastHandledErrorUri: Uri? = null
    internal var recordingTurnedOnAt = 0L
    private val playback = RecordingPlaybackController(appContext, viewModelScope)
    val playbackState: StateFlow<RecordingPlaybackController.PlaybackState> = playback.state
    private var listPass: Job? = null

    init {
        observeFavourites()
        observeTags()
        observeInstallWork()
        observePlaybackErrors()
        observeRecoveryState()
        watchCatalog()
        refresh()
    }

    /** Re-reads the status (healing a lost shell grant first) and lists the recordings again. */
    fun refresh() {
        viewModelScope.launch {
            if (computeStatus() == HomeStatus.UPDATE_REGRANT_NEEDED) {
                val healed = withContext(Dispatchers.IO, HomeViewModelRefreshHealedClosure2x1(this@HomeViewModel))
                AppLogger.i(TAG, "Shell grant after the update: ${if (healed) "restored" else "still missing"}")
            }
            startListPass(computeStatus())
        }
    }

    private fun startListPass(status: HomeStatus) {
        listPass?.cancel()
        listPass = viewModelScope.launch {
            _uiState.update { it.copy(status = status) }
            val listed = withContext(Dispatchers.IO, HomeViewModelStartListPassListedClosure1x1(this@HomeViewModel))
            _uiState.update { it.copy(recordings = listed, mergedNames = mergedNamesOf(listed), isLoading = false) }
            val health = withContext(Dispatchers.IO, HomeViewModelStartListPassHealthClosure1x1(this@HomeViewModel, status))
            _uiState.update { it.copy(health = health) }
        }
    }

    /** Lists again without touching the status (the catalog changed). */
    internal suspend fun reloadListQuietly() {
        val listed = withContext(Dispatchers.IO) { RecordingsRepository.listRecordings(appContext) }
        _uiState.update { it.copy(recordings = listed, mergedNames = mergedNamesOf(listed), isLoading = false) }
        reloadHealthQuietly()
    }

    private suspend fun reloadHealthQuietly() {
        val health = withContext(Dispatchers.IO, HomeViewModelReloadHealthQuietlyHealthClosure1x1(this))
        if (health != null) _uiState.update { it.copy(health = health) }
    }

    private suspend fun mergedNamesOf(items: List<RecordingsRepository.RecordingItem>): Set<String> = withContext(Dispatchers.IO) {
        val parts = RecordingDatabase.get(appContext).mergePartDao()
        items.filter { parts.partsFor(it.displayName).isNotEmpty() }.map { it.displayName }.toSet()
    }

    internal fun computeStatus(): HomeStatus = when {
        preferences.recordingFolderUri == null -> HomeStatus.NO_FOLDER
        preferences.recordingState == RecordingState.STOPPED -> HomeStatus.RECORDING_OFF
        !preferences.privilegedMode.needsShizuku && !AdbShell.hasWriteSecureSettings(appContext) -> HomeStatus.UPDATE_REGRANT_NEEDED
        RecorderConnection.isConnected() -> HomeStatus.READY
        DaemonKeepAliveService.recovery.isStuck() -> HomeStatus.RECOVERING
        SystemClock.elapsedRealtime() - recordingTurnedOnAt < CONNECT_WAIT_MS -> HomeStatus.CONNECTING
        else -> HomeStatus.NOT_CONNECTED
    }

    /**
     * Looks in the call log for answered incoming calls since the last sweep that left no recording while
     * recording was [ready], notes the newest as a gap, and derives the setup health.
     */
    internal suspend fun sweepSetupHealth(ready: Boolean): SetupHealth {
        val store = SetupHealthStore(appContext)
        val canRead = appContext.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
        if (canRead) {
            val now = System.currentTimeMillis()
            val facts = store.read()
            val calls = if (facts.observationWindowStart == 0L) emptyList() else answeredIncomingSince(maxOf(facts.sweepWatermark, facts.observationWindowStart))
            val starts = _uiState.value.recordings.mapNotNull { it.startedAtMillis }
            val missed = calls.lastOrNull { (at, seconds) ->
                ready && preferences.isAutoRecordIncomingEnabled && starts.none { it in at - SLACK_MS..at + seconds * 1000 + SLACK_MS }
            }
            store.update { f ->
                f.copy(
                    observationWindowStart = f.observationWindowStart.takeIf { it > 0L } ?: now,
                    sweepWatermark = calls.maxOfOrNull { it.first } ?: f.sweepWatermark,
                    observedCallEnds = (f.observedCallEnds + calls.map { it.first + it.second * 1000 }).takeLast(KEPT_CALL_ENDS),
                    lastGapAt = missed?.first ?: f.lastGapAt,
                    lastGapLabel = missed?.let { DateFormat.getDateTimeInstance().format(it.first) } ?: f.lastGapLabel,
                )
            }
        }
        return SetupHealthDeriver.derive(store.read(), SetupFingerprint.of(preferences))
    }

    /** (start, seconds) of the answered incoming calls after [since], oldest first. */
    private fun answeredIncomingSince(since: Long): List<Pair<Long, Long>> = runCatching {
        appContext.contentResolver.query(
            CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.DATE, CallLog.Calls.DURATION),
            "${CallLog.Calls.DATE} > ? AND ${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DURATION} > 0",
            arrayOf(since.toString(), CallLog.Calls.INCOMING_TYPE.toString()), "${CallLog.Calls.DATE} ASC",
        )?.use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getLong(1)) } }.orEmpty()
    }.getOrDefault(emptyList())

    /** The tag of the update the popup announces, while one is waiting. */
    internal fun updatePopupTag(): String? = preferences.availableUpdateTag

    internal fun pruneIfMissing(uri: Uri) {
        viewModelScope.launch(block = HomeViewModelPruneIfMissingClosure(uri, this))
    }

    private fun observeFavourites() {
        viewModelScope.launch { FavouriteRepository.favourites(appContext).collect(HomeViewModelObserveFavouritesClosure1x1(this@HomeViewModel)) }
    }

    private fun observeTags() {
        viewModelScope.launch { TagRepository.assignments(appContext).collect(HomeViewModelObserveTagsClosure1x1(this@HomeViewModel)) }
    }

    private fun observeInstallWork() {
        viewModelScope.launch {
            WorkManager.getInstance(appContext).getWorkInfosForUniqueWorkFlow(INSTALL_WORK)
                .collect(HomeViewModelObserveInstallWorkClosure1x1(this@HomeViewModel))
        }
    }

    private fun observePlaybackErrors() {
        viewModelScope.launch { playback.state.collect(HomeViewModelObservePlaybackErrorsClosure1x1(this@HomeViewModel)) }
    }

    private fun observeRecoveryState() {
        viewModelScope.launch {
            DaemonKeepAliveService.recovery.stuckState.collect(HomeViewModelObserveRecoveryStateClosure1x1(this@HomeViewModel))
        }
        // The status follows the recorder's connection as its binder arrives or goes.
        viewModelScope.launch { RecorderConnection.connected.collect(HomeViewModelObserveRecoveryStateClosure1x1(this@HomeViewModel)) }
    }

    private fun watchCatalog() {
        viewModelScope.launch {
            MappedCatalogFlow(RecordingDatabase.get(appContext).recordingDao().observeCopies())
                .collect(HomeViewModelWatchCatalogClosure1x2(this@HomeViewModel))
        }
    }

    fun setFavouritesOnly(on: Boolean) = _uiState.update { it.copy(favouritesOnly = on) }

    fun setTagFilter(tag: String?) = _uiState.update { it.copy(tagFilter = tag) }

    fun setSortOrder(order: SortOrder) = _uiState.update { it.copy(sortOrder = order) }

    fun play(uri: Uri) = playback.play(uri)

    fun playFrom(uri: Uri, positionMs: Int) = playback.play(uri, positionMs)

    fun pausePlayback() = playback.pause()

    fun resumePlayback() = playback.resume()

    fun seekTo(positionMs: Int) = playback.seekTo(positionMs)

    fun skip(deltaMs: Int) = playback.skip(deltaMs)

    fun cycleSpeed() = playback.cycleSpeed()

    fun stopPlayback() = playback.release()

    /** Deletes [item] with every copy, then lists again. */
    fun deleteRecording(item: RecordingsRepository.RecordingItem) {
        viewModelScope.launch {
            if (playback.state.value.activeUri == item.uri) playback.release()
            withContext(Dispatchers.IO, HomeViewModelDeleteRecordingClosure2x1(this@HomeViewModel, item))
            refresh()
        }
    }

    /** Deletes the one copy [uri], then lists again. */
    fun deleteUri(uri: Uri) {
        viewModelScope.launch {
            withContext(Dispatchers.IO, HomeViewModelDeleteUriClosure2x1(this@HomeViewModel, uri))
            refresh()
        }
    }

    fun deleteUris(uris: List<Uri>) {
        viewModelScope.launch {
            withContext(Dispatchers.IO, HomeViewModelDeleteUrisClosure2x1(uris, this@HomeViewModel))
            refresh()
        }
    }

    /** The names of the recordings [displayName] was merged from, in order. */
    suspend fun mergedPartLabels(displayName: String): List<String> = withContext(Dispatchers.IO) {
        RecordingDatabase.get(appContext).mergePartDao().partsFor(displayName).map { ImportedRecording.labelOf(it.sourceDisplayName) ?: it.sourceDisplayName }
    }

    fun merge(
        primary: String,
        others: List<String>,
        onPartProgress: (Int) -> Unit,
        onPhase: (MergePhase) -> Unit,
        onDone: (MergeService.Outcome) -> Unit,
    ) {
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO, HomeViewModelMergeOutcomeClosure3x1(this@HomeViewModel, primary, others, onPartProgress, onPhase))
            refresh()
            onDone(outcome)
        }
    }

    fun unMerge(mergedName: String, onPartProgress: (Int, Boolean) -> Unit, onDone: (MergeService.Outcome) -> Unit) {
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO, HomeViewModelUnMergeOutcomeClosure2x1(this@HomeViewModel, mergedName, onPartProgress))
            refresh()
            onDone(outcome)
        }
    }

    fun setRecordingState(state: RecordingState) {
        viewModelScope.launch(block = HomeViewModelSetRecordingStateClosure(state, this))
    }

    fun setUsbChargingOnly(onResult: (UsbSetResult) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO, HomeViewModelSetUsbChargingOnlyResultClosure2x1(this@HomeViewModel))
            onResult(result)
        }
    }

    override fun onCleared() {
        playback.release()
    }

    internal companion object {
        const val TAG = "CV:HomeViewModel"
        const val INSTALL_WORK = "cv_update_install"
        const val CONNECT_WAIT_MS = 60_000L
        const val SLACK_MS = 60_000L
        const val KEPT_CALL_ENDS = 20
    }
}
