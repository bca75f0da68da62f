package com.garvidex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvidex.app.billing.ProStore

/** Process-wide app state: the Pro store and the paywall request. */
object AppConfig {
    /** Created once per process by [start]; a recreated activity keeps it. */
    lateinit var proStore: ProStore

    /** True while the store reports the Pro purchase as unlocked. */
    val isProEdition: Boolean
        get() = proStore.unlocked

    /** Title (or trigger) of the Pro feature the user asked for; non-null shows the purchase sheet. */
    var requestedFeature by mutableStateOf<String?>(null)

    fun start(context: Context) {
        if (!::proStore.isInitialized) proStore = ProStore(context)
    }
}
