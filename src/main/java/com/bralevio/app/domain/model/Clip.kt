package com.bralevio.app.domain.model

/** A clipboard entry as the UI sees it; remoteId is set once the backend has stored it. */
data class Clip(
    val id: Long,
    val remoteId: String?,
    val deviceId: String,
    val text: String,
    val createdAt: Long,
    val synced: Boolean,
)
