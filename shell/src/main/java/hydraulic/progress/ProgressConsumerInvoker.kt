package hydraulic.progress

import hydraulic.types.progress.Progress

import org.tinylog.kotlin.Logger

/**
 * Calls a consumer one report at a time, so it needn't be thread safe, and keeps its failures away from the code
 * reporting progress: a broken display is logged, not thrown into the work.
 */
object ProgressConsumerInvoker {
    fun wrap(consumer: Progress.Consumer): Progress.Consumer = Invoker(consumer)

    private class Invoker(private val consumer: Progress.Consumer) : Progress.Consumer, AutoCloseable {
        // Synchronized so reports from several threads reach the consumer one at a time, and close
        // never runs during an accept.
        @Synchronized
        override fun accept(progress: Progress) {
            // Only Exception is caught; an Error thrown by the consumer still reaches the
            // reporting thread.
            try {
                consumer.accept(progress)
            } catch (e: Exception) {
                Logger.debug(e) { "Progress consumer failed" }
            }
        }

        @Synchronized
        override fun close() {
            (consumer as? AutoCloseable)?.close()
        }
    }
}
