/*
 * A single shared quality-change callback that ignores whatever option it receives.
 */
package com.example.ui.components

import com.example.ui.StreamQualityOption

internal object NoOpQualityChange : (StreamQualityOption) -> Unit {

    override fun invoke(it: StreamQualityOption) = Unit
}
