package com.bralevio.app.ui.home

import com.bralevio.app.domain.model.Clip
import com.bralevio.app.util.ClipFilter

/** UI-facing snapshot of the history list and its interaction state. */
data class HomeUiState(
    val clips: List<Clip> = emptyList(),
    val query: String = "",
    val filter: ClipFilter = ClipFilter.ALL,
    val isLoading: Boolean = true,
    val selectedIds: Set<Long> = emptySet(),
) {
    /**
     * Derived, not stored: selection mode is on whenever any id is selected.
     */
    val inSelectionMode: Boolean get() = selectedIds.isNotEmpty()
    /**
     * False while loading, so loading never reads as empty.
     */
    val isEmpty: Boolean get() = !isLoading && clips.isEmpty()
}
