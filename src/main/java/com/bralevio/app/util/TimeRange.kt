package com.bralevio.app.util

import java.time.LocalDate
import java.time.ZoneId

/**
 * Half-open creation-time range in epoch millis. Every filter's range is open towards the future,
 * so a clip saved after the filter was picked still shows.
 */
data class TimeRange(val fromInclusive: Long, val toExclusive: Long) {
    companion object {
        private const val MILLIS_PER_DAY = 86_400_000L

        fun of(filter: ClipFilter): TimeRange {
            val now = System.currentTimeMillis()
            val from = when (filter) {
                ClipFilter.ALL -> Long.MIN_VALUE
                ClipFilter.TODAY -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                ClipFilter.LAST_7_DAYS -> now - 7 * MILLIS_PER_DAY
                ClipFilter.LAST_30_DAYS -> now - 30 * MILLIS_PER_DAY
            }
            return TimeRange(from, Long.MAX_VALUE)
        }
    }
}
