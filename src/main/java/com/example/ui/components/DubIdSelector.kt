package com.example.ui.components

import com.example.ui.DubOption

/** `key = { it.id }` selector for the dub list. */
internal object DubIdSelector : (DubOption) -> Any {
    /**
     * Lazy-list keys must be distinct, so dub ids must be unique.
     */
    override fun invoke(it: DubOption): Any = it.id
}
