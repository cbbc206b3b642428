/*
 * Function object that runs the given play callback unchanged when invoked.
 */
package com.example.ui

internal class PlaySmartlinkAction(private val onPlay: () -> Unit) : () -> Unit {
    override fun invoke() {
        onPlay()
    }
}
