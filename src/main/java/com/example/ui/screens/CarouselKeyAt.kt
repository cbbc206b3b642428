/*
 * Turns a per-item key function into an index-based one by looking the item up first.
 */
package com.example.ui.screens

import com.example.model.StudioItem

internal class CarouselKeyAt(
    private val key: Function1<StudioItem, Any>,
    private val items: List<StudioItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
