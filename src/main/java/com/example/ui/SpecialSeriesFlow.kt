/*
 * Wraps a flow of media lists and, for every upstream emission, emits only the popular series,
 * keeping the first item per id.
 */
package com.example.ui

import com.example.model.MediaItem
import com.example.model.MediaType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialSeriesFlow(private val upstream: Flow<List<MediaItem>>) : Flow<List<MediaItem>> {
    override suspend fun collect(collector: FlowCollector<List<MediaItem>>) {
        upstream.collect { items ->
            val series = items.filter { it.type == MediaType.SERIES && it.isPopular }.distinctBy { it.id }
            // Emits even when the filtered list is empty.
            collector.emit(series)
        }
    }
}
