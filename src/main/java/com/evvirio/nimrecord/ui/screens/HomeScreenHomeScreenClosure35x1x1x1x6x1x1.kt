/*
 * Click callback that prepares un-merging a recording. It launches a coroutine on mergeScope,
 * fetches the item's merged part labels from the view model, and stores those labels and the item
 * in two shared states.
 */
package com.evvirio.nimrecord.ui.screens

import androidx.compose.runtime.MutableState

import com.evvirio.nimrecord.data.recordings.RecordingsRepository
import com.evvirio.nimrecord.ui.viewmodels.HomeViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeScreenHomeScreenClosure35x1x1x1x6x1x1(
    private val mergeScope: CoroutineScope,
    private val viewModel: HomeViewModel,
    private val item: RecordingsRepository.RecordingItem,
    private val unMergeLabels: MutableState<List<String>>,
    private val unMergeFor: MutableState<RecordingsRepository.RecordingItem?>
) : () -> Unit {
    override fun invoke() {
        // Load the merged part labels first, then open the un-merge target.
        mergeScope.launch {
            // Only the launched coroutine waits here, and invoke returns at once.
            val labels = viewModel.mergedPartLabels(item.displayName)
            unMergeLabels.value = labels
            // This write comes after the labels, so readers of unMergeFor already find the
            // matching labels set.
            unMergeFor.value = item
        }
    }
}
