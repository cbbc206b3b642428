/*
 * Function object that runs the given dismiss callback when invoked.
 */
package com.example.ui

internal class DismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
