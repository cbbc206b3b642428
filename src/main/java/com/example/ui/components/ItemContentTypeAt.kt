/*
 * Turns an item-based content-type function into an index-based one by looking up items[index] and
 * passing that element to contentType.
 */
package com.example.ui.components

/** LazyListScope.items(... contentType = { idx -> contentType(items[idx]) }) index→contentType projection. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the bounds of items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
