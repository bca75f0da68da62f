/*
 * Adapts a receiver to a Boolean callback that forwards each value to setShowGrid; a receiver that
 * is not AppSettings throws on invoke.
 */
package com.garvidex.app.ui.screens

import com.garvidex.app.stores.AppSettings

internal class SetShowGridFunction(private val receiver: Any?) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        (receiver as AppSettings).setShowGrid(value)
    }
}
