/*
 * Bridges a list-producing flow into a collector of sets.
 */
package com.evvirio.nimrecord.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class CatalogSetMapCollector<T>(private val collector: FlowCollector<Set<T>>) : FlowCollector<List<T>> {
  override suspend fun emit(value: List<T>) {
    // Duplicate elements collapse to one.
    collector.emit(value.toSet())
  }
}
