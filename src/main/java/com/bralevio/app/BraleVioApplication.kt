package com.bralevio.app

import android.app.Application
import androidx.work.Configuration
import com.bralevio.app.di.AppContainer
import com.bralevio.app.sync.SyncScheduler

/**
 * Application entry point. Implements [Configuration.Provider] so WorkManager
 * uses the configuration supplied below.
 *
 * The [AppContainer] is created in [onCreate], after which the periodic sync
 * job is scheduled.
 */
class BraleVioApplication : Application(), Configuration.Provider {

    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        SyncScheduler.schedulePeriodicSync(this)
    }

    /**
     * WorkManager logs at INFO and above with this configuration; its verbose and debug output is
     * suppressed.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .build()
}
