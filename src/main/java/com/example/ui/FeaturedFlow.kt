/*
 * Wraps a flow of media lists and re-emits each upstream list cut down to its featured items.
 */
package com.example.ui

import com.example.model.MediaItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeaturedFlow(private val upstream: Flow<List<MediaItem>>) : Flow<List<MediaItem>> {
    override suspend fun collect(collector: FlowCollector<List<MediaItem>>) {
        upstream.collect { items ->
            val featured = items.filter { it.isFeatured }.distinctBy { it.id }
            collector.emit(featured)
        }
    }
}
