/*
 * UI tests of MainActivity under Robolectric with real views, database and settings. Fixtures go
 * straight into the database through insertClip with chosen createdAt values, so the list is
 * expected to follow database changes on its own. Room emits off the main thread, so each check
 * polls with waitFor instead of asserting once.
 */
package com.bralevio.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.bralevio.app.data.preferences.AutoDeletePolicy
import com.bralevio.app.util.ClipFilter
import com.bralevio.app.util.TimeRange
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Opens the launcher activity that the app's own manifest names, as Android does. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private lateinit var activity: MainActivity
    /**
     * These getters look views up on every access, so they follow whichever activity launch()
     * created.
     */
    private val list get() = activity.findViewById<ListView>(R.id.clips)!!
    private val texts get() = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    private val deleteSelected get() = activity.findViewById<Button>(R.id.delete_selected)!!
    private val search get() = activity.findViewById<EditText>(R.id.search)!!

    /**
     * Opens whichever class the manifest's launch intent names; asSubclass throws if that class is
     * not a MainActivity, and setup() takes the activity through create, start and resume, so the
     * collector runs.
     */
    private fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java)
        activity = Robolectric.buildActivity(launcher, intent).setup().get()
    }

    /**
     * Goes through the field and the button, the same path as a user.
     */
    private fun save(text: String) {
        activity.findViewById<EditText>(R.id.new_clip)!!.setText(text)
        activity.findViewById<Button>(R.id.save)!!.performClick()
    }

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun listShowsClipsNewestFirstAndSaysWhenThereAreNone() {
        launch()
        val status = activity.findViewById<TextView>(R.id.status)!!
        // The empty message comes first, before any clip exists.
        waitFor { status.text == activity.getString(R.string.empty) }
        insertClip("older", 1_000)
        insertClip("newer", 2_000)
        // Newest first by createdAt: 2000 before 1000, and the status line clears once there are
        // rows.
        waitFor { texts == listOf("newer", "older") && status.text.isEmpty() }
    }

    @Test
    fun searchAndTimeFilterNarrowTheList() {
        launch()
        val now = System.currentTimeMillis()
        insertClip("kiwi", now - 2_000)
        insertClip("plum", now - 1_000)
        // Ten days back, so only ALL and LAST_30_DAYS keep it.
        insertClip("old plum", now - 10 * DAY)
        waitFor { texts.size == 3 }
        search.setText("plum")
        // The search matches substrings: "plum" keeps both plums and drops kiwi.
        waitFor { texts == listOf("plum", "old plum") }
        val filter = activity.findViewById<Spinner>(R.id.filter)!!
        // Selection by ordinal works because the spinner lists ClipFilter.entries in order; the
        // 7-day window then drops the 10-day-old plum.
        filter.setSelection(ClipFilter.LAST_7_DAYS.ordinal)
        waitFor { texts == listOf("plum") }
        filter.setSelection(ClipFilter.ALL.ordinal)
        waitFor { texts == listOf("plum", "old plum") }
    }

    @Test
    fun savedTextShowsOnceAndABlankFieldAddsNothing() {
        launch()
        save("   ")
        save("hello")
        waitFor { texts == listOf("hello") }
        save("hello")
        // A short bounded wait for a wrong extra row: runCatching swallows the timeout failure,
        // and the assertion below is the real check.
        runCatching { waitFor(50) { texts.size > 1 } }
        assertEquals(listOf("hello"), texts)
    }

    @Test
    fun longPressDeletesOneAndSelectedClipsAreDeletedTogether() {
        launch()
        // createdAt 1 to 4 puts d first and a last.
        listOf("a", "b", "c", "d").forEachIndexed { i, text -> insertClip(text, i + 1L) }
        waitFor { texts == listOf("d", "c", "b", "a") }
        // Calls the long-click listener directly on row 0, the newest clip d.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        waitFor { texts == listOf("c", "b", "a") }

        // Taps rows 0 and 1, c and b, which must enter selection mode and check both rows.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 0)
        waitFor { deleteSelected.visibility == View.VISIBLE && list.isItemChecked(0) && list.isItemChecked(1) }
        deleteSelected.performClick()
        // Deleting the whole selection ends selection mode, which hides the button.
        waitFor { texts == listOf("a") && deleteSelected.visibility == View.GONE }

        list.performItemClick(null, 0, 0)
        waitFor { deleteSelected.visibility == View.VISIBLE }
        // With a selection, back must clear it and leave the list as it was.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { deleteSelected.visibility == View.GONE && !list.isItemChecked(0) && texts == listOf("a") }
    }

    @Test
    fun clipHiddenBySearchIsLeftOutOfTheSelectionThatIsDeleted() {
        launch()
        insertClip("a", 1)
        insertClip("b", 2)
        waitFor { texts == listOf("b", "a") }
        // Row 1 is "a"; the search then hides it.
        list.performItemClick(null, 1, 0)
        search.setText("b")
        // A selected clip that the search hides is expected not to keep selection mode on.
        waitFor { texts == listOf("b") && deleteSelected.visibility == View.GONE }
        list.performItemClick(null, 0, 0)
        // Only b is deleted: a, still hidden, must survive, as the cleared search shows.
        deleteSelected.performClick()
        waitFor { texts.isEmpty() }
        search.setText("")
        waitFor { texts == listOf("a") }
    }

    @Test
    fun storedAutoDeletePolicyAppliesWhenTheHomeScreenStarts() {
        // Stored before launch, so only start-up can have applied it.
        runBlocking { app.container.settingsDataStore.setAutoDeletePolicy(AutoDeletePolicy.DAYS_7) }
        val now = System.currentTimeMillis()
        insertClip("eight days old", now - 8 * DAY)
        insertClip("six days old", now - 6 * DAY)
        launch()
        waitFor { texts == listOf("six days old") }
    }

    @Test
    fun timeRangeOfEachFilterIsOpenTowardsTheFuture() {
        val before = System.currentTimeMillis()
        // Both range bounds are compared against timestamps taken just before and just after this
        // call.
        val range = ClipFilter.entries.associateWith { TimeRange.of(it) }
        val after = System.currentTimeMillis()
        assertTrue(range.values.all { it.toExclusive == Long.MAX_VALUE })
        // The destructuring relies on entries order ALL, TODAY, LAST_7_DAYS, LAST_30_DAYS, which
        // associateWith keeps.
        val (all, today, week, month) = range.values.map { it.fromInclusive }
        assertEquals(Long.MIN_VALUE, all)
        assertTrue(today <= before && before - today < DAY)
        assertEquals(LocalTime.MIDNIGHT, Instant.ofEpochMilli(today).atZone(ZoneId.systemDefault()).toLocalTime())
        // Each window starts its day count before a moment between before and after.
        assertTrue(week in before - 7 * DAY..after - 7 * DAY && month in before - 30 * DAY..after - 30 * DAY)
    }

    private companion object {
        const val DAY = 86_400_000L
    }
}
