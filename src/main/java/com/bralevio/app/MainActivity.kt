/*
 * Shows the clip history in a multiple-choice list and hands every user action to HomeViewModel;
 * the activity keeps no data of its own beyond a copy of the last state. Search text, spinner
 * filter, tap, long press, the delete button, the save button and back each call one view-model
 * method. A collector started in onCreate redraws the list, status line, delete button and back
 * handling from each emitted state. The `clips` field holds the list of that state, so that a row
 * position can be turned back into a clip.
 */
package com.bralevio.app

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bralevio.app.domain.model.Clip
import com.bralevio.app.ui.home.HomeViewModel
import com.bralevio.app.util.ClipFilter
import kotlinx.coroutines.launch

/** Home screen: the clip history with search, time filter, multi-select and manual saving. */
class MainActivity : ComponentActivity() {

    /**
     * The factory takes its dependencies from the application's container, so the cast requires
     * the application to be a BraleVioApplication; viewModels creates the instance lazily on first
     * access.
     */
    private val viewModel: HomeViewModel by viewModels {
        val container = (application as BraleVioApplication).container
        viewModelFactory {
            initializer { HomeViewModel(container.clipboardRepository, container.settingsDataStore) }
        }
    }

    /**
     * Click handlers index into this list by row position, so it must match the adapter's order;
     * it does because the collector sets both from the same state.
     */
    private var clips: List<Clip> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val status = findViewById<TextView>(R.id.status)!!
        val deleteSelected = findViewById<Button>(R.id.delete_selected)!!
        val list = findViewById<ListView>(R.id.clips)!!
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice)
        list.adapter = adapter

        findViewById<EditText>(R.id.search)!!.doAfterTextChanged { viewModel.onQueryChange(it.toString()) }
        findViewById<Spinner>(R.id.filter)!!.apply {
            // The spinner gets ClipFilter.entries in declaration order, so a position equals the
            // filter's ordinal and the enum name is the label shown.
            this.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, ClipFilter.entries)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                    viewModel.onFilterChange(ClipFilter.entries[position])

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        // A tap only asks the view model to toggle the clip; the row's check box is set again from
        // the next state, not kept by the list.
        list.setOnItemClickListener { _, _, position, _ -> viewModel.toggleSelection(clips[position].id) }
        // Returning true consumes the long press, so no item click, and no selection toggle,
        // follows it.
        list.setOnItemLongClickListener { _, _, position, _ -> viewModel.delete(clips[position]); true }
        deleteSelected.setOnClickListener { viewModel.deleteSelected() }
        val newClip = findViewById<EditText>(R.id.new_clip)!!
        // The text is handed over unchecked, blanks included, and the field is cleared at once,
        // whether or not the view model stores anything.
        findViewById<Button>(R.id.save)!!.setOnClickListener {
            viewModel.saveText(newClip.text.toString())
            newClip.text.clear()
        }
        // Starts disabled so back behaves normally; the collector enables it only in selection
        // mode, where back clears the selection instead.
        val backClearsSelection = onBackPressedDispatcher.addCallback(this, false) { viewModel.clearSelection() }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    clips = state.clips
                    // Loading wins over empty; with clips present the status line is blank.
                    status.text = when {
                        state.isLoading -> getString(R.string.loading)
                        state.isEmpty -> getString(R.string.empty)
                        else -> ""
                    }
                    // The adapter is refilled completely on every emission rather than diffed.
                    adapter.clear()
                    adapter.addAll(state.clips.map { it.text })
                    // Checks are set by index after the refill: with clip ids [9, 7] and
                    // selectedIds {7}, only row 1 is checked, and a selected id not in the list
                    // gets no row.
                    state.clips.forEachIndexed { i, clip -> list.setItemChecked(i, clip.id in state.selectedIds) }
                    deleteSelected.visibility = if (state.inSelectionMode) View.VISIBLE else View.GONE
                    backClearsSelection.isEnabled = state.inSelectionMode
                }
            }
        }
    }
}
