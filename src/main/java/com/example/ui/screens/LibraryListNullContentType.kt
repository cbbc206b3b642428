/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.example.ui.screens

internal object LibraryListNullContentType : (Any?) -> Any? {
    override fun invoke(_item: Any?): Any? = null
}
