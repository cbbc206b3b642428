/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.example.ui.screens

internal object CarouselNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
