/*
 * Looks up a list item by index and returns the content type that the given function assigns it.
 */
package com.example.ui.components

class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
