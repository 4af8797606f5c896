/*
 * Turns a report into one line of text. describe picks the form, percent and amount supply its
 * parts, and amount switches to formatBytes for byte units.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

import java.util.Locale

/** How a report reads in plain text, e.g. `Downloading foo.zip: 45% (12.3 MB of 27.1 MB)`. */
internal fun ProgressReport.describe(): String {
    val total = totalWork
    return when {
        isFinished -> "$name: done"
        total == null && completedWork == 0L -> "$name ..."
        total == null -> "$name: ${amount(completedWork)}"
        else -> "$name: ${percent()}% (${amount(completedWork)} of ${amount(total)})"
    }
}

internal fun ProgressReport.percent(): Int {
    val total = totalWork ?: return 0
    // A total of zero or less counts as complete; completed work is clamped to 0..total, so 150 of
    // 100 gives 100%.
    return if (total <= 0) 100 else (completedWork.coerceIn(0, total) * 100 / total).toInt()
}

internal fun ProgressReport.amount(n: Long): String = if (units == Progress.Units.BYTES) formatBytes(n) else n.toString()

private fun formatBytes(n: Long): String {
    if (n < 1024) return "$n bytes"
    var value = n.toDouble()
    // Divides by 1024 per step and stops at the first unit under 1024, e.g. 1,572,864 gives 1536
    // KB, then 1.5 MB.
    for (unit in listOf("KB", "MB", "GB")) {
        value /= 1024
        if (value < 1024) return String.format(Locale.ROOT, "%.1f %s", value, unit)
    }
    return String.format(Locale.ROOT, "%.1f TB", value / 1024)
}
