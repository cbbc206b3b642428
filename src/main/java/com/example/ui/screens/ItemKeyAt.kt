/*
 * Turns a per-item key function into an index lookup: invoke(i) returns key(items[i]).
 */
package com.example.ui.screens

public class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
