package com.example.ui.components

/**
 * No-op callback used by [VideoPlayerDialog].
 */
internal object PlayPauseNoOp : () -> Unit {
    /**
     * Stateless singleton, so every use shares one instance and calling it does nothing.
     */
    override fun invoke() {}
}
