package com.bralevio.app.util

/** Time windows of the history list; ALL applies no time limit. */
enum class ClipFilter { ALL, TODAY, LAST_7_DAYS, LAST_30_DAYS }
