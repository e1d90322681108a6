/*
 * Builds the shared objects: the settings store and a ClipboardRepository fed with the Room DAO, a
 * SupabaseApi and a DeviceIdProvider. The Retrofit client sits behind a forwarding object and is
 * built lazily, so the container can be made with no backend configured; supabase.url must be set
 * by the first insertClip, where `!!` throws otherwise.
 */
package com.bralevio.app.di

import android.content.Context
import com.bralevio.app.data.device.DeviceIdProvider
import com.bralevio.app.data.local.BraleVioDatabase
import com.bralevio.app.data.preferences.SettingsDataStore
import com.bralevio.app.data.remote.SupabaseApi
import com.bralevio.app.data.remote.SupabaseConfig
import com.bralevio.app.data.remote.dto.ClipInsertDto
import com.bralevio.app.data.repository.ClipboardRepository
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the app's single instances once, from the application context. */
class AppContainer(context: Context) {

    val settingsDataStore = SettingsDataStore(context)

    /** Needs the backend URL, read at call time, so it is built on the first push. */
    private val remoteApi: SupabaseApi by lazy {
        // Once built, the client keeps this base URL: later changes to supabase.url do not reach
        // it.
        Retrofit.Builder()
            .baseUrl(SupabaseConfig.url!!.trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SupabaseApi::class.java)
    }

    /**
     * Forwarding through this object defers the lazy client until the first insert; handing
     * remoteApi itself to the repository would build it, and read the URL, during construction.
     */
    private val supabaseApi = object : SupabaseApi {
        override suspend fun insertClip(dto: ClipInsertDto, apiKey: String, authorization: String, prefer: String) =
            remoteApi.insertClip(dto, apiKey, authorization, prefer)
    }

    val clipboardRepository = ClipboardRepository(
        BraleVioDatabase.getInstance(context).clipboardDao(),
        supabaseApi,
        DeviceIdProvider(context),
    )
}
