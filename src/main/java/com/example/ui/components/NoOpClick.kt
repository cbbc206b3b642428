/*
 * Stateless click callback whose invoke does nothing; one shared instance serves every caller.
 */
package com.example.ui.components

internal object NoOpClick : () -> Unit {
    override fun invoke() {}
}
