package com.evvirio.nimrecord.transcription.model

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/** One lock per model, held by whatever writes that model's file (a download or an import). */
object ModelWriters {
    private val locks = ConcurrentHashMap<String, Mutex>()

    fun forModel(model: DownloadableModel): Mutex = locks.computeIfAbsent(model.id) { Mutex() }
}
