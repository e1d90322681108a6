/*
 * Retrofit interface for the one backend call, a POST inserting one clip row. Its header defaults
 * read SupabaseConfig on every call, so with no key set they carry an empty key.
 */
package com.bralevio.app.data.remote

import com.bralevio.app.data.remote.dto.ClipInsertDto
import com.bralevio.app.data.remote.dto.ClipRowDto
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SupabaseApi {

    /** Returns the stored rows, as `Prefer: return=representation` asks. */
    @POST("rest/v1/clips")
    suspend fun insertClip(
        @Body dto: ClipInsertDto,
        @Header("apikey") apiKey: String = SupabaseConfig.anonKey.orEmpty(),
        @Header("Authorization") authorization: String = "Bearer ${SupabaseConfig.anonKey.orEmpty()}",
        @Header("Prefer") prefer: String = "return=representation",
    ): List<ClipRowDto>
}
