/*
 * Robolectric tests of the app's wiring: sync scheduling at start, settings storage, clearing
 * history, device-id derivation and DAO paging. They reach the app through the shared `app` and
 * `dao` helpers, and tearDown resets the database singleton and DataStore, which outlive each
 * test's application.
 */
package com.bralevio.app

import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.paging.PagingSource
import androidx.work.NetworkType
import androidx.work.WorkManager
import com.bralevio.app.data.device.DeviceIdProvider
import com.bralevio.app.data.preferences.AutoDeletePolicy
import com.bralevio.app.data.preferences.ThemeMode
import com.bralevio.app.data.preferences.UserSettings
import com.bralevio.app.data.preferences.dataStore
import com.bralevio.app.sync.SyncScheduler
import com.bralevio.app.util.ClipFilter
import com.bralevio.app.util.TimeRange
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun startBuildsTheContainerAndSchedulesThePeriodicSync() {
        assertTrue(RuntimeEnvironment.getApplication() is BraleVioApplication)
        // Touching the repository forces the container to be built; the test expects start-up
        // alone to have enqueued exactly one work item under the unique name.
        app.container.clipboardRepository
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.WORK_NAME).get().single()
        // 15 minutes in millis, matching PeriodicWorkRequestBuilder(15, MINUTES).
        assertEquals(15 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }

    @Test
    fun settingsAreStoredAndUnknownNamesReadAsDefaults(): Unit = runBlocking {
        val settings = app.container.settingsDataStore
        settings.setThemeMode(ThemeMode.DARK)
        settings.setAutoDeletePolicy(AutoDeletePolicy.DAYS_30)
        settings.setMonitoringEnabled(false)
        assertEquals(UserSettings(ThemeMode.DARK, AutoDeletePolicy.DAYS_30, false), settings.settings.first())

        // Writes names no enum has straight into the same DataStore keys that the setters fill.
        app.dataStore.edit {
            it[stringPreferencesKey("theme_mode")] = "SEPIA"
            it[stringPreferencesKey("auto_delete_policy")] = "DAYS_1"
        }
        // Theme and policy fall back to their defaults while monitoringEnabled stays false, so
        // each key is expected to be parsed on its own.
        assertEquals(UserSettings(monitoringEnabled = false), settings.settings.first())
    }

    @Test
    fun clearHistoryRemovesEveryClip() = runBlocking {
        val repository = app.container.clipboardRepository
        repository.saveClip("first")
        repository.saveClip("second")
        repository.clearHistory()
        assertEquals(0, repository.observeClips("", TimeRange.of(ClipFilter.ALL)).first().size)
    }

    @Test
    fun deviceIdIsStableAndBadAndroidIdsFallBackToAKeptRandomUuid() {
        // Clearing the "bralevio_device" preferences keeps an id stored by an earlier call from
        // being reused; two fresh providers must then agree.
        fun freshId(androidId: String): String {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
            app.getSharedPreferences("bralevio_device", 0).edit().clear().commit()
            val id = DeviceIdProvider(app).getDeviceId()
            assertEquals(id, DeviceIdProvider(app).getDeviceId())
            return id
        }
        // A usable ANDROID_ID gives a name-based version-3 UUID of "bralevio:" plus that id, so
        // the same device always gets the same id.
        assertEquals(UUID.nameUUIDFromBytes("bralevio:abc123".toByteArray()).toString(), freshId("abc123"))
        // For each listed value the id must be a random UUID: it parses, and a new one appears
        // once the preferences are cleared, so it is kept only there.
        for (bad in listOf("9774d56d682e549c", " ")) {
            val id = freshId(bad)
            // UUID.fromString throws on a malformed string, which makes this line the assertion.
            UUID.fromString(id)
            assertNotEquals(id, freshId(bad))
        }
    }

    @Test
    fun pagingSourcePagesNewestFirstWithTheFilterOfObserveClips() = runBlocking {
        listOf("apple" to 1000L, "pear" to 2000L, "kiwi" to 2500L, "plum" to 3000L, "grape" to 4000L)
            .forEach { (text, at) -> insertClip(text, at) }
        // Query "p" from 2000 inclusive to 4000 exclusive: apple is too old, kiwi has no "p",
        // grape at 4000 hits the open end, leaving plum then pear.
        val source = dao.pagingSource("p", 2000, 4000)
        // Pages of one row force a second load through nextKey, so ordering across pages is
        // checked too.
        val first = source.load(PagingSource.LoadParams.Refresh(null, 1, false)) as PagingSource.LoadResult.Page
        val second = source.load(PagingSource.LoadParams.Append(first.nextKey!!, 1, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf("plum", "pear"), (first.data + second.data).map { it.text })
        // Paging and the flow query must agree row for row, filter and order included.
        assertEquals(first.data + second.data, dao.observeClips("p", 2000, 4000).first())
    }
}
