package com.bralevio.app.data.preferences

/** Snapshot of all user-editable settings. */
data class UserSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val autoDeletePolicy: AutoDeletePolicy = AutoDeletePolicy.NEVER,
    val monitoringEnabled: Boolean = true,
)
