/*
 * Looks up a grid item's content type by applying a function to its list entry.
 */
package com.example.ui.screens

internal class LibraryGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
