package com.bralevio.app

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.bralevio.app.data.local.BraleVioDatabase
import com.bralevio.app.data.local.ClipboardEntity
import com.bralevio.app.data.preferences.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: BraleVioApplication get() = RuntimeEnvironment.getApplication() as BraleVioApplication

val dao get() = BraleVioDatabase.getInstance(app).clipboardDao()

fun insertClip(text: String, createdAt: Long) =
    runBlocking { dao.insert(ClipboardEntity(deviceId = "d", text = text, createdAt = createdAt)) }

/**
 * Robolectric gives each test a new application but keeps static fields: drop the database singleton
 * and empty the settings DataStore, which outlive the application.
 */
fun resetSingletons() {
    runBlocking { app.dataStore.edit { it.clear() } }
    val field = BraleVioDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as BraleVioDatabase?)?.close()
    field.set(null, null)
}

/** Room emits on a background thread: runs the main looper until [condition] holds, for at most tries * 10 ms. */
fun waitFor(tries: Int = 500, condition: () -> Boolean) {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in time")
}
