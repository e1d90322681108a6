package com.bralevio.app.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one Preferences DataStore of the app, read by [SettingsDataStore]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
