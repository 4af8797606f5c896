/*
 * Keeps the latest report of each unfinished operation and draws them as a Mordant text animation.
 * accept records or removes a report, then redraws at once when the set of operations changes;
 * otherwise it redraws at most once per REDRAW_INTERVAL_NANOS. accept and close are synchronized,
 * so the map and the animation are used by one thread at a time.
 */
package hydraulic.progress

import com.github.ajalt.mordant.animation.textAnimation
import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.types.progress.Progress

/**
 * Draws a line with a progress bar for each operation in flight, redrawn in place below the other output. Finished
 * operations disappear, and closing clears what is drawn.
 */
class LegacyTerminalProgressTracker(private val terminal: Terminal) : Progress.Consumer, AutoCloseable {
    /**
     * Maps operation ID to its latest report; the LinkedHashMap keeps lines in the order the
     * operations first appeared.
     */
    private val inFlight = LinkedHashMap<Long, ProgressReport>()
    private val animation = terminal.textAnimation<List<String>> { it.joinToString("\n") }
    private var lastDrawn = 0L

    @Synchronized
    override fun accept(progress: Progress) {
        val report = progress.immutableReport()
        // changed is true only when an operation is added or removed, so an update to a known
        // operation waits for the interval.
        val changed = if (report.isFinished) {
            inFlight.remove(report.operation) != null
        } else {
            inFlight.put(report.operation, report) == null
        }
        val now = System.nanoTime()
        // With the 100 ms interval and updates every 30 ms, the fourth update redraws, 120 ms
        // after the last draw.
        if (changed || now - lastDrawn >= REDRAW_INTERVAL_NANOS) {
            lastDrawn = now
            draw()
        }
    }

    private fun draw() {
        if (inFlight.isEmpty()) {
            animation.clear()
            return
        }
        // One column narrower than the terminal, but never below 20.
        val width = maxOf(terminal.info.width - 1, 20)
        val lines = inFlight.values.take(MAX_LINES).map { line(it, width) }.toMutableList()
        // For example, 11 operations give 8 lines plus "... and 3 more".
        if (inFlight.size > MAX_LINES) lines += "... and ${inFlight.size - MAX_LINES} more"
        animation.update(lines)
    }

    private fun line(report: ProgressReport, width: Int): String {
        val total = report.totalWork
        val text = if (total == null) {
            report.describe()
        } else {
            // Integer division: at 45% the bar gets 45 * 30 / 100 = 13 '#' and 17 '-'.
            val filled = report.percent() * BAR_WIDTH / 100
            val bar = "#".repeat(filled) + "-".repeat(BAR_WIDTH - filled)
            "${report.name} [$bar] ${report.percent()}% (${report.amount(report.completedWork)} of ${report.amount(total)})"
        }
        // A wrapped line would throw off the redraw.
        return if (text.length > width) text.take(width - 3) + "..." else text
    }

    @Synchronized
    override fun close() {
        inFlight.clear()
        animation.clear()
    }

    private companion object {
        const val REDRAW_INTERVAL_NANOS = 100_000_000L
        const val MAX_LINES = 8
        const val BAR_WIDTH = 30
    }
}
