/*
 * Adapts a receiver to a String callback that forwards each value to setRecipientEmail; a receiver
 * that is not AppSettings throws on invoke.
 */
package com.garvidex.app.ui.screens

import com.garvidex.app.stores.AppSettings

internal class SetRecipientEmailFunction(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(value: String) {
        (receiver as AppSettings).setRecipientEmail(value)
    }
}
