package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Creates its consumer from [factory] when the first report arrives. Closing closes that consumer and forgets it, so
 * the next report starts a fresh one.
 */
class ProgressConsumerResetter(private val factory: () -> Progress.Consumer) : Progress.Consumer, AutoCloseable {
    private var consumer: Progress.Consumer? = null

    @Synchronized
    override fun accept(progress: Progress) {
        (consumer ?: factory().also { consumer = it }).accept(progress)
    }

    @Synchronized
    override fun close() {
        // The consumer is forgotten before it is closed, so even if close throws, the next report
        // starts a fresh one.
        val current = consumer
        consumer = null
        (current as? AutoCloseable)?.close()
    }
}
