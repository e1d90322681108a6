package com.bralevio.app.data.local

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ClipboardDao {

    /**
     * Paging source over clips ordered newest-first, filtered by text query
     * and creation-time range.
     * An empty query disables the text filter. The range is half-open, so adjacent ranges never
     * share a clip. A % or _ in the query acts as a LIKE wildcard.
     */
    @Query(
        """
        SELECT * FROM clipboard
        WHERE (:query = '' OR text LIKE '%' || :query || '%')
          AND createdAt >= :fromInclusive AND createdAt < :toExclusive
        ORDER BY createdAt DESC
        """
    )
    fun pagingSource(query: String, fromInclusive: Long, toExclusive: Long): PagingSource<Int, ClipboardEntity>

    /**
     * REPLACE deletes and reinserts a row with a matching id; id 0 gets a new one. Returns the row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ClipboardEntity): Long

    /**
     * Filter must match pagingSource. The flow re-emits on every change to the table.
     */
    @Query(
        """
        SELECT * FROM clipboard
        WHERE (:query = '' OR text LIKE '%' || :query || '%')
          AND createdAt >= :fromInclusive AND createdAt < :toExclusive
        ORDER BY createdAt DESC
        """
    )
    fun observeClips(query: String, fromInclusive: Long, toExclusive: Long): Flow<List<ClipboardEntity>>

    @Query("SELECT * FROM clipboard ORDER BY createdAt DESC LIMIT 1")
    suspend fun latest(): ClipboardEntity?

    @Query("SELECT * FROM clipboard WHERE synced = 0 ORDER BY createdAt ASC")
    suspend fun unsynced(): List<ClipboardEntity>

    @Query("SELECT * FROM clipboard WHERE id = :id LIMIT 1")
    suspend fun findById(id: Long): ClipboardEntity?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(entity: ClipboardEntity)

    @Delete
    suspend fun delete(entity: ClipboardEntity)

    @Query("DELETE FROM clipboard WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Strictly older; a clip created exactly at threshold stays.
     */
    @Query("DELETE FROM clipboard WHERE createdAt < :threshold")
    suspend fun deleteOlderThan(threshold: Long)

    @Query("DELETE FROM clipboard")
    suspend fun clearAll()
}
