package com.example.ui.components

/** Default LazyListScope.items content-type provider — always null. */
internal object NullItemProvider : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
