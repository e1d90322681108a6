package com.bralevio.app.data.device

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

/**
 * Provides a persisted device identifier. Some devices report the well-known
 * value `"9774d56d682e549c"` as [Settings.Secure.ANDROID_ID]; that value, like a
 * missing or blank one, falls back to a random UUID. Other `ANDROID_ID` values
 * are hashed with a BraleVio-namespaced prefix using [UUID.nameUUIDFromBytes],
 * producing a stable opaque identifier.
 */
class DeviceIdProvider(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val appContext = context.applicationContext

    fun getDeviceId(): String = prefs.getString(KEY_DEVICE_ID, null) ?: generateAndPersist()

    @Synchronized
    private fun generateAndPersist(): String {
        // Checked again under the lock so threads racing past the unsynchronized read in
        // getDeviceId persist one id rather than two different random ones.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = deriveStableId()
        // apply writes to disk asynchronously but updates the in-memory map at once, so later
        // reads see the id.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    private fun deriveStableId(): String {
        val androidId = try {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }

        // A given ANDROID_ID always hashes to the same UUID, so clearing prefs recovers the id;
        // the random fallback yields a new one.
        return if (androidId.isNullOrBlank() || androidId == INVALID_ANDROID_ID) {
            // Fallback: plain random UUID — still stable because we persist it.
            UUID.randomUUID().toString()
        } else {
            // Hash with an app-specific prefix so the on-disk value is opaque.
            UUID.nameUUIDFromBytes(("bralevio:$androidId").toByteArray()).toString()
        }
    }

    private companion object {
        const val PREFS_NAME = "bralevio_device"
        const val KEY_DEVICE_ID = "device_id"
        // The well-known value that does not identify a real device.
        const val INVALID_ANDROID_ID = "9774d56d682e549c"
    }
}
