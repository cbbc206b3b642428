/*
 * Looks up a list item by index and returns its key; an out-of-range index throws.
 */
package com.example.ui.components

class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
