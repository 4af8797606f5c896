package hydraulic.shell

import java.util.concurrent.ForkJoinPool

/**
 * Log message to emit when a large parallel walk takes a long time to complete.
 */
internal class ParallelWalkLog(val completed: Int, val inFlight: Int): () -> String {
    override fun invoke(): String {
        // Queue and thread counts are added only when nothing is in flight, where a stalled common
        // pool is the likely cause.
        val diagnostics = if(inFlight == 0) "\nForkJoinPool: queued tasks = ${ForkJoinPool.commonPool().queuedSubmissionCount}, active threads = ${ForkJoinPool.commonPool().activeThreadCount}"
        else ""
        return "Long parallel tree operation: $completed operations completed, $inFlight in flight.$diagnostics"
    }

}
