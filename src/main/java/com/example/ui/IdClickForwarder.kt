/*
 * Wraps a string callback and passes each id through to it unchanged.
 */
package com.example.ui

internal class IdClickForwarder(val onClick: (String) -> Unit) : (String) -> Unit {
    override fun invoke(id: String) {
        onClick(id)
    }
}
