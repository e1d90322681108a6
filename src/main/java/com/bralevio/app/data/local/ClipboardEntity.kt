package com.bralevio.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached clipboard entry together with its sync metadata.
 */
@Entity(tableName = "clipboard")
data class ClipboardEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    /** Remote row id once synced; null while the entry is still pending upload. */
    val remoteId: String? = null,
    val deviceId: String,
    val text: String,
    val createdAt: Long,
    val synced: Boolean = false,
)
