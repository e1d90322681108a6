/*
 * Tests the push of clips to a backend process that each test instance starts. That process prints
 * its port first and then one line per row it accepts, so the test reads its output line by line:
 * the port to set supabase.url, then rows to check what was sent. Stopping the process mid-test
 * makes later pushes fail, which shows clips staying unsynced and the worker asking for a retry.
 */
package com.bralevio.app

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.bralevio.app.data.device.DeviceIdProvider
import com.bralevio.app.sync.SyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs against the Supabase stand-in from stubs/, started as its own process on a free port. */
@RunWith(RobolectricTestRunner::class)
class SupabaseSyncTest {

    private val java = File(System.getProperty("java.home"), "bin/java").path
    /**
     * Port "0" lets the process pick a free port; the relative path resolves against the working
     * directory, and stderr is merged into the lines read.
     */
    private val stub = ProcessBuilder(java, "stubs/SupabaseStub.java", "0", "anon-key").redirectErrorStream(true).start()
    private val stubOutput = stub.inputStream.bufferedReader()

    @Before
    fun pointTheAppAtTheStub() {
        // readLine blocks until the process has printed its port, so the URL is set only once it
        // listens.
        System.setProperty("supabase.url", "http://127.0.0.1:${stubOutput.readLine()}")
        System.setProperty("supabase.anonKey", "anon-key")
    }

    @After
    fun tearDown() {
        // Clearing the properties leaves later tests local-only.
        stub.destroy()
        System.clearProperty("supabase.url")
        System.clearProperty("supabase.anonKey")
        resetSingletons()
    }

    @Test
    fun savedClipIsPushedAtOnceAndStaysUnsyncedWhileTheBackendIsDown() = runBlocking {
        val saved = app.container.clipboardRepository.saveClip("hello backend")!!
        val row = stubOutput.readLine()
        // Expects device_id and text next to each other, in that order, in the row printed.
        assertTrue(row, row.contains("\"device_id\":\"${DeviceIdProvider(app).getDeviceId()}\",\"text\":\"hello backend\""))
        val stored = dao.findById(saved.id)!!
        // The id the backend added becomes remoteId, and the clip counts as synced.
        assertEquals(true to row.substringAfter("\"id\":\"").substringBefore('"'), stored.synced to stored.remoteId)

        // Waiting for the process to end makes sure the port is closed before the next push.
        stub.destroyForcibly().waitFor()
        val offline = app.container.clipboardRepository.saveClip("while down")!!
        // The failed push still keeps the clip saved, marked unsynced.
        assertEquals(false, dao.findById(offline.id)!!.synced)
    }

    @Test
    fun periodicSyncPushesEveryPendingClipAndRetriesWhenThePushFails() = runBlocking {
        insertClip("one", 1)
        insertClip("two", 2)
        assertEquals(Result.success(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())
        assertEquals(0, dao.unsynced().size)
        // One printed row per clip, read in insertion order.
        assertEquals(listOf("one", "two"), List(2) { stubOutput.readLine().substringAfter("\"text\":\"").substringBefore('"') })

        stub.destroyForcibly().waitFor()
        insertClip("three", 3)
        // A failed push makes the worker answer retry, and the clip stays pending.
        assertEquals(Result.retry(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())
        assertEquals(listOf("three"), dao.unsynced().map { it.text })
    }
}
