/*
 * Wraps a no-argument callback as a function object that forwards each call to it.
 */
package com.example.ui.components

class DismissAction(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
