package hydraulic.progress

import hydraulic.types.progress.Progress

import java.util.concurrent.atomic.AtomicLong

/**
 * Reports an operation that advances one item at a time. [increment] may be called from several threads at once.
 * The starting report is sent on construction and the finished one on [close].
 */
class ProgressEmitter(private val report: ProgressReport, private val consumer: Progress.Consumer) : AutoCloseable {
    private val completed = AtomicLong(report.completedWork)

    init {
        consumer.accept(report)
    }

    fun increment() {
        // incrementAndGet gives each caller its own count, but reports from parallel threads may
        // still reach the consumer out of order.
        consumer.accept(report.withCompleted(completed.incrementAndGet()))
    }

    override fun close() {
        consumer.accept(report.withCompleted(completed.get()).finished())
    }
}
