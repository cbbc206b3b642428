/*
 * Adapts a per-item content-type function into an index lookup that reads items[index] before
 * delegating.
 */
package com.example.ui.screens

import com.example.model.StudioItem

internal class CarouselContentTypeAt(
    private val contentType: Function1<StudioItem, Any?>,
    private val items: List<StudioItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
