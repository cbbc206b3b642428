package com.example.ui.components

import com.example.ui.DubOption

/**
 * No-op dub option callback for [VideoPlayerDialog].
 */
internal object DubOptionNoOp : (DubOption) -> Unit {
    /**
     * Ignores the selected option; every use shares this single stateless instance.
     */
    override fun invoke(option: DubOption) {}
}
