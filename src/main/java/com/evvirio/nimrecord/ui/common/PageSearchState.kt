/*
 * Gives a page a search box whose query survives recreation and whose hits are fetched after a
 * pause. rememberPageSearch keeps the query, re-runs the repository search when the query or
 * version changes, and wraps the results in PageSearchState for PageSearchField to bind.
 */
package com.evvirio.nimrecord.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evvirio.nimrecord.data.transcripts.PageSearch
import com.evvirio.nimrecord.data.transcripts.TranscriptRepository
import kotlinx.coroutines.delay

/**
 * 把「在一页条目里搜索」的交互打包成一份状态：[query] / [onQueryChange] 是当前查询及其修改入口，
 * [excerpts] 是按条目键给出的命中片段。
 *
 * 用 `rememberSaveable(index)` 让不同页面的查询互不影响。[version] 变化时会重新跑一次查询。
 * 搜索前先停顿 [SEARCH_DEBOUNCE_MS]，避免每敲一个字都查一遍。
 */
class PageSearchState(
    val query: String,
    val onQueryChange: (String) -> Unit,
    val excerpts: Map<String, PageSearch.Excerpt>,
) {
    /** 是否有生效的查询。 */
    val isActive: Boolean get() = query.isNotBlank()
}

@Composable
fun rememberPageSearch(index: TranscriptRepository.PageIndex, version: Any?): PageSearchState {
    val context = LocalContext.current
    // Keyed on index, so switching to another page index starts that page with an empty query.
    val query = rememberSaveable(index) { mutableStateOf("") }
    // Changing the query or version cancels the running producer and starts a new one, so typing
    // again within the delay drops the earlier search.
    val excerpts by produceState<Map<String, PageSearch.Excerpt>>(
        initialValue = emptyMap(),
        query.value,
        version,
    ) {
        // A blank query clears the excerpts at once and skips the delay.
        if (query.value.isBlank()) {
            value = emptyMap()
            return@produceState
        }
        // 停一会儿再查：逐字输入时不必每敲一个字都重新查一遍。
        delay(SEARCH_DEBOUNCE_MS)
        value = TranscriptRepository.searchPage(context, index, query.value)
    }
    // Writing through the callback updates the saved query, which restarts the producer above.
    return PageSearchState(query.value, { query.value = it }, excerpts)
}

/** The search field on top of a page, with [placeholder] while empty. */
@Composable
fun PageSearchField(search: PageSearchState, placeholder: Int) = OutlinedTextField(
    search.query, search.onQueryChange, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    placeholder = { Text(stringResource(placeholder)) }, singleLine = true,
)

private const val SEARCH_DEBOUNCE_MS = 250L
