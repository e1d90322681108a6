package com.bralevio.app.data.preferences

/** User-selectable appearance mode. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
