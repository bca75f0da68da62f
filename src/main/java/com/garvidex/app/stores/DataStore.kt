package com.garvidex.app.stores

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's settings file, read and edited by [AppSettings]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
