/*
 * Keeps clipboard history in the local database and mirrors new clips to a remote store when one
 * is configured. Saving always writes locally first and then tries one remote push, whose failure
 * leaves the row unsynced for syncPending to retry later. Reads come from a database flow mapped
 * to Clip objects, and deletion and auto-delete act only on local rows.
 */
package com.bralevio.app.data.repository

import com.bralevio.app.data.device.DeviceIdProvider
import com.bralevio.app.data.local.ClipboardDao
import com.bralevio.app.data.local.ClipboardEntity
import com.bralevio.app.data.preferences.AutoDeletePolicy
import com.bralevio.app.data.remote.SupabaseApi
import com.bralevio.app.data.remote.SupabaseConfig
import com.bralevio.app.data.remote.dto.ClipInsertDto
import com.bralevio.app.domain.model.Clip
import com.bralevio.app.util.TimeRange
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ClipboardRepository(
    private val clipboardDao: ClipboardDao,
    private val supabaseApi: SupabaseApi,
    private val deviceIdProvider: DeviceIdProvider
) {

    fun observeClips(query: String, range: TimeRange): Flow<List<Clip>> {
        // The query is trimmed before matching, and the range's upper bound is exclusive.
        return clipboardDao.observeClips(
            query = query.trim(),
            fromInclusive = range.fromInclusive,
            toExclusive = range.toExclusive
        ).map { entities -> entities.map { it.toClip() } }
    }

    suspend fun saveClip(text: String): Clip? {
        val trimmed = text.trim()
        // Only the emptiness check uses the trimmed text; the duplicate check and the stored row
        // use the text as given.
        if (trimmed.isEmpty()) {
            return null
        }

        // Skip consecutive duplicates of the most recent clip.
        val latest = clipboardDao.latest()
        if (latest?.text == text) {
            return null
        }

        val entity = ClipboardEntity(
            deviceId = deviceIdProvider.getDeviceId(),
            text = text,
            createdAt = System.currentTimeMillis(),
            synced = false
        )
        val id = clipboardDao.insert(entity)
        val saved = entity.copy(id = id)
        // A remote error is swallowed so saving never fails because of the network. The returned
        // clip comes from the pre-push copy, so it reports synced as false even if this push
        // succeeded.
        runCatching { pushToRemote(saved) }

        return saved.toClip()
    }

    suspend fun deleteClip(clip: Clip) {
        val entity = clipboardDao.findById(clip.id)
        if (entity != null) {
            clipboardDao.delete(entity)
        }
    }

    suspend fun deleteClips(ids: Collection<Long>) {
        if (ids.isNotEmpty()) {
            clipboardDao.deleteByIds(ids.toList())
        }
    }

    suspend fun clearHistory() {
        clipboardDao.clearAll()
    }

    suspend fun syncPending(): Boolean {
        if (!SupabaseConfig.isConfigured()) {
            return false
        }

        var allSucceeded = true
        clipboardDao.unsynced().forEach { entity ->
            val itemSucceeded = runCatching { pushToRemote(entity) }.getOrDefault(false)
            if (!itemSucceeded) {
                allSucceeded = false
            }
        }
        return allSucceeded
    }

    suspend fun applyAutoDelete(policy: AutoDeletePolicy) {
        // A null day count means keep everything, so nothing is deleted.
        val retentionDays = policy.days ?: return
        // For example, 7 days gives a cutoff of now minus 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - retentionDays * MILLIS_PER_DAY
        clipboardDao.deleteOlderThan(cutoff)
    }

    private suspend fun pushToRemote(entity: ClipboardEntity): Boolean {
        // Already-synced rows report true without a call, and unsynced rows report false when no
        // remote is configured.
        if (!SupabaseConfig.isConfigured() || entity.synced) {
            return entity.synced
        }

        val response = supabaseApi.insertClip(
            dto = ClipInsertDto(
                deviceId = entity.deviceId,
                text = entity.text,
                createdAt = entity.createdAt.toIso8601()
            )
        )
        // An empty response leaves remoteId null, but the row is still marked synced.
        val remoteId = response.firstOrNull()?.id
        clipboardDao.update(entity.copy(remoteId = remoteId, synced = true))
        return true
    }

    /**
     * Epoch millis 0 formats as 1970-01-01T00:00:00Z.
     */
    private fun Long.toIso8601(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(this))

    private fun ClipboardEntity.toClip(): Clip = Clip(id, remoteId, deviceId, text, createdAt, synced)

    private companion object {
        const val MILLIS_PER_DAY = 86_400_000L
    }
}
