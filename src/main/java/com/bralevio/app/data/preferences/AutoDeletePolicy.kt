/*
 * Retention options, each carrying a day count, except NEVER, which carries null.
 */
package com.bralevio.app.data.preferences

enum class AutoDeletePolicy(val days: Int?) {
    NEVER(null),
    DAYS_7(7),
    DAYS_30(30),
    DAYS_90(90)
}
