package com.evvirio.nimrecord.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds a free-text note as a local draft, persisted to storage only once the
 * field has been idle a moment or when the editor is left — not on every
 * keystroke.
 *
 * Reset it whenever the field rebinds to a different record via the [key] used
 * by [rememberNoteDraft]; sync it on an external change with [stored].
 */
class NoteDraft(
  stored: String,
  private val scope: CoroutineScope,
  private val debounceMs: Long,
  private val persist: (String) -> Unit,
) {
  /** The value the field shows. */
  var text by mutableStateOf(stored)

  // The most recently saved value — lets us skip redundant writes and never
  // re-save an untouched field just because the editor was left.
  private var saved = stored

  // The in-flight debounced save, so a pause can be cancelled.
  private var pending: Job? = null

  /** Adopt an external [stored] value (a reset or refresh), dropping any draft edit; the echo of its own last save is no change. */
  fun stored(stored: String) {
    // An equal value is the echo of our own save; returning keeps any newer unsaved edit in text.
    if (stored == saved) return
    // Cancelled so a queued save can't later overwrite the adopted value.
    pending?.cancel()
    saved = stored
    text = stored
  }

  /** Apply a user edit and schedule a debounced save. */
  fun onChange(newValue: String) {
    text = newValue
    pending?.cancel()
    // Each keystroke restarts the wait: at 600 ms, typing every 200 ms saves nothing until typing
    // stops.
    pending = scope.launch {
      delay(debounceMs)
      // Guarded: if a flush already saved this exact value, don't write again.
      commit(newValue)
    }
  }

  /** Persist immediately — on pause and when the editor is left. No-op when unchanged. */
  fun flush() {
    pending?.cancel()
    commit(text)
  }

  private fun commit(value: String) {
    // Skips a flush of an untouched field and a debounce whose value a flush already saved.
    if (value == saved) return
    saved = value
    persist(value)
  }
}

/**
 * Remember a [NoteDraft] seeded from [stored], rebound when [key] changes.
 * Saves always go through the latest [onSave] given for the draft's own [key].
 */
@Composable
fun rememberNoteDraft(
  stored: String,
  key: Any?,
  onSave: (String) -> Unit,
): NoteDraft {
  val scope = rememberCoroutineScope()
  // Updated on every composition, so persist reaches the newest onSave without recreating the
  // draft.
  val latestSave by remember(key) { mutableStateOf(onSave) }.apply { value = onSave }
  val draft = remember(key) {
    // Seeded with stored only once per key; later values come through the LaunchedEffect.
    NoteDraft(stored = stored, scope = scope, debounceMs = 600L, persist = { latestSave(it) })
  }
  // Keep the local draft in step when the stored value changes externally.
  LaunchedEffect(draft, stored) { draft.stored(stored) }
  // Flush any pending edit when the field leaves composition (a reset, or the
  // editor closing) so a mid-debounce keystroke is never lost.
  DisposableEffect(draft) { onDispose { draft.flush() } }
  return draft
}
