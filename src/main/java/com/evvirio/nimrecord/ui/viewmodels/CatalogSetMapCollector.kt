package com.evvirio.nimrecord.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class CatalogSetMapCollector<T>(private val collector: FlowCollector<Set<*>>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val events = value as List<*>
    collector.emit(events.toSet())
  }
}
