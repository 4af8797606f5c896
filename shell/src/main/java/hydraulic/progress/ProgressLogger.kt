/*
 * Logs at debug level when each operation starts and finishes, keyed by the report's operation id
 * so that operations with alike names stay apart. Both accept and close share the map of start
 * times, and both are synchronized because consumers may be called from several threads.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

import org.tinylog.kotlin.Logger

/** Logs when each operation starts and finishes, with how long it took. */
class ProgressLogger : Progress.Consumer, AutoCloseable {
    private class Started(val name: String, val nanos: Long)

    private val started = HashMap<Long, Started>()

    @Synchronized
    override fun accept(progress: Progress) {
        val report = progress.immutableReport()
        /**
         * An operation first seen already finished gets an entry without a Started line and is
         * removed below, logging about 0 ms.
         */
        val start = started.getOrPut(report.operation) {
            if (!report.isFinished) Logger.debug { "Started: ${report.name}" }
            Started(report.name, System.nanoTime())
        }
        if (report.isFinished) {
            started.remove(report.operation)
            val millis = (System.nanoTime() - start.nanos) / 1_000_000
            val total = report.totalWork ?: 0L
            // Totals of 0 or 1, such as the 1 that indeterminate operations finish with, show no
            // amount.
            val amount = if (total > 1L) " (${report.amount(total)})" else ""
            Logger.debug { "Finished: ${report.name}$amount in $millis ms" }
        }
    }

    @Synchronized
    override fun close() {
        for (start in started.values) Logger.debug { "Unfinished: ${start.name}" }
        started.clear()
    }
}
