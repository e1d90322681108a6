package com.bralevio.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bralevio.app.data.preferences.SettingsDataStore
import com.bralevio.app.data.repository.ClipboardRepository
import com.bralevio.app.domain.model.Clip
import com.bralevio.app.util.ClipFilter
import com.bralevio.app.util.TimeRange
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the clipboard history list: search/filter state, the clip list,
 * multi-select, manual saving and deletion.
 */
class HomeViewModel(
    private val repository: ClipboardRepository,
    private val settingsDataStore: SettingsDataStore,
) : ViewModel() {

    private val query = MutableStateFlow("")
    private val filter = MutableStateFlow(ClipFilter.ALL)
    private val selectedIds = MutableStateFlow<Set<Long>>(emptySet())

    init {
        // The stored auto-delete policy applies once each time the screen's view model is created.
        viewModelScope.launch {
            repository.applyAutoDelete(settingsDataStore.settings.first().autoDeletePolicy)
        }
    }

    /**
     * flatMapLatest cancels the previous repository query when query or filter changes, so results
     * for an old search never overwrite newer ones.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val clips: StateFlow<List<Clip>?> =
        combine(query, filter) { q, f -> q to f }
            .flatMapLatest { (q, f) -> repository.observeClips(q, TimeRange.of(f)) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Starts as HomeUiState(), with isLoading true, until the repository first emits. The 5_000
     * ms grace keeps collection alive through brief unsubscribes such as rotation.
     */
    val uiState: StateFlow<HomeUiState> =
        combine(clips, query, filter, selectedIds) { clips, query, filter, selected ->
            HomeUiState(
                clips = clips.orEmpty(),
                query = query,
                filter = filter,
                isLoading = clips == null,
                // Drop selections that no longer exist in the visible list.
                selectedIds = visibleSelection(selected, clips),
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUiState())

    private fun visibleSelection(selected: Set<Long>, clips: List<Clip>?) =
        selected.intersect(clips.orEmpty().map { it.id }.toSet())

    fun onQueryChange(value: String) { query.value = value }

    fun onFilterChange(value: ClipFilter) { filter.value = value }

    // ---- Selection --------------------------------------------------------------

    fun toggleSelection(id: Long) {
        // update retries on contention, so concurrent toggles are not lost.
        selectedIds.update { current -> if (id in current) current - id else current + id }
    }

    fun clearSelection() { selectedIds.value = emptySet() }

    // ---- Mutations --------------------------------------------------------------

    fun deleteSelected() {
        // Ids are read before launching, so the deletion uses the visible selection as of the call.
        val ids = visibleSelection(selectedIds.value, clips.value)
        if (ids.isEmpty()) return
        viewModelScope.launch {
            repository.deleteClips(ids)
            // Cleared only after deleteClips returns.
            selectedIds.value = emptySet()
        }
    }

    fun delete(clip: Clip) {
        viewModelScope.launch { repository.deleteClip(clip) }
    }

    /** Manually save text to the vault. */
    fun saveText(text: String) {
        viewModelScope.launch { repository.saveClip(text) }
    }
}
