/*
 * Maps a grid index to its item's key through the key function.
 */
package com.example.ui.screens

internal class LibraryGridKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
