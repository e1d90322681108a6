/*
 * Persists three user settings in a preferences store and exposes them as a stream. Each setter
 * runs its own edit transaction, storing enums by name. Every stored snapshot is mapped back into
 * UserSettings, with defaults for absent or unrecognised entries.
 */
package com.bralevio.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Typed accessor for [UserSettings] persisted in Preferences DataStore.
 *
 * Writes propagate through the [settings] flow. Unknown enum values fall back
 * to defaults rather than throwing.
 */
class SettingsDataStore(context: Context) {

    private val dataStore = context.applicationContext.dataStore

    /**
     * A missing key yields the same default as the UserSettings constructor.
     */
    val settings: Flow<UserSettings> = dataStore.data.map { it.toUserSettings() }

    suspend fun setThemeMode(mode: ThemeMode) {
        // Renaming a ThemeMode constant makes previously saved values read back as SYSTEM.
        dataStore.edit { it[KEY_THEME] = mode.name }
    }

    suspend fun setAutoDeletePolicy(policy: AutoDeletePolicy) {
        dataStore.edit { it[KEY_AUTO_DELETE] = policy.name }
    }

    suspend fun setMonitoringEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_MONITORING] = enabled }
    }

    private fun Preferences.toUserSettings(): UserSettings = UserSettings(
        themeMode = this[KEY_THEME]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.SYSTEM,
        autoDeletePolicy = this[KEY_AUTO_DELETE]?.let {
            runCatching { AutoDeletePolicy.valueOf(it) }.getOrNull()
        } ?: AutoDeletePolicy.NEVER,
        monitoringEnabled = this[KEY_MONITORING] ?: true,
    )

    private companion object {
        // These strings are the stored key names, so changing one resets that setting to its
        // default.
        val KEY_THEME = stringPreferencesKey("theme_mode")
        val KEY_AUTO_DELETE = stringPreferencesKey("auto_delete_policy")
        val KEY_MONITORING = booleanPreferencesKey("monitoring_enabled")
    }
}
