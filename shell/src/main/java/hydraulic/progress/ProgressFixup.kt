package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Tidies the reports before they reach [inner]: completed work stays within the total and never goes backwards (reports
 * from parallel workers may arrive out of order), repeats and reports on finished operations are dropped, and an
 * operation of unknown size is finished when the thread that reported it goes on to another operation, since callers
 * often announce a step without saying when it ends.
 */
class ProgressFixup(private val inner: Progress.Consumer) : Progress.Consumer, AutoCloseable {
    private val inFlight = HashMap<Long, ProgressReport>()
    private val finished = HashSet<Long>()
    private val openSteps = HashMap<Long, ProgressReport>()  // thread ID -> operation of unknown size

    @Synchronized
    override fun accept(progress: Progress) {
        var report = progress.immutableReport()
        if (report.operation in finished) return
        val previous = inFlight[report.operation]
        val total = report.totalWork
        // Clamped at zero and at the last count forwarded, so a late report can't move progress
        // back; 5 arriving after 7 is sent as 7.
        var completed = maxOf(report.completedWork, previous?.completedWork ?: 0L, 0L)
        if (total != null) completed = minOf(completed, total)
        report = report.withCompleted(completed)
        if (report.sameAs(previous)) return

        val thread = Thread.currentThread().id
        val step = openSteps[thread]
        // The open step is finished with its last forwarded state. If it already finished,
        // inFlight no longer holds it and nothing is sent.
        if (step != null && step.operation != report.operation) {
            openSteps.remove(thread)
            inFlight[step.operation]?.let { forward(it.finished()) }
        }
        if (report.totalWork == null && !report.isFinished) openSteps[thread] = report
        forward(report)
    }

    private fun forward(report: ProgressReport) {
        if (report.isFinished) {
            inFlight.remove(report.operation)
            finished += report.operation
        } else {
            inFlight[report.operation] = report
        }
        inner.accept(report)
    }

    @Synchronized
    override fun close() {
        // finished is kept, so reports on operations finished before close are still dropped
        // afterwards.
        inFlight.clear()
        openSteps.clear()
        (inner as? AutoCloseable)?.close()
    }
}
