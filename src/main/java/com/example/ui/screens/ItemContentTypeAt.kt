/*
 * Turns a per-item content-type function into an index lookup; out-of-range indexes throw.
 */
package com.example.ui.screens

public class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
