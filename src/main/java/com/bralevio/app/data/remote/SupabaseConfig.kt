package com.bralevio.app.data.remote

/**
 * Backend settings, read at call time from the JVM system properties `supabase.url` and
 * `supabase.anonKey`. While either is unset the app stays local-only.
 */
object SupabaseConfig {
    val url: String? get() = System.getProperty("supabase.url")?.takeIf { it.isNotBlank() }

    val anonKey: String? get() = System.getProperty("supabase.anonKey")?.takeIf { it.isNotBlank() }

    fun isConfigured(): Boolean = url != null && anonKey != null
}
