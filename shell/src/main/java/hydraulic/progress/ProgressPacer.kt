package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Passes on at most one report per operation every [secondsBetweenUpdates], so plain output isn't flooded. An
 * operation of known size is passed on only once it has run that long, so quick ones stay quiet; one of unknown size
 * is a step worth announcing straight away. The finish of an operation that was passed on is always passed on.
 */
class ProgressPacer(private val inner: Progress.Consumer, secondsBetweenUpdates: Float) : Progress.Consumer, AutoCloseable {
    /**
     * Seconds to nanoseconds, e.g. 0.5 gives 500,000,000.
     */
    private val interval = (secondsBetweenUpdates * 1_000_000_000L).toLong()
    private val started = HashMap<Long, Long>()
    private val lastPassed = HashMap<Long, Long>()

    @Synchronized
    override fun accept(progress: Progress) {
        val report = progress.immutableReport()
        val now = System.nanoTime()
        val start = started.getOrPut(report.operation) { now }
        val last = lastPassed[report.operation]
        if (report.isFinished) {
            started.remove(report.operation)
            // A finish is passed on only if an earlier report of the operation was, so an
            // operation that stayed quiet also finishes quietly.
            if (lastPassed.remove(report.operation) != null) inner.accept(report)
            return
        }
        // With 2 seconds, a sized operation is first passed on once 2 s have passed since its
        // first report, then at most every 2 s.
        val due = if (last == null) report.totalWork == null || now - start >= interval else now - last >= interval
        if (due) {
            lastPassed[report.operation] = now
            inner.accept(report)
        }
    }

    @Synchronized
    override fun close() {
        started.clear()
        lastPassed.clear()
        (inner as? AutoCloseable)?.close()
    }
}
