package hydraulic.utils.concurrency

import org.tinylog.ThreadContext
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread

/** The tinylog thread context key that log lines are scoped by. */
private const val SCOPE_KEY = "scope-name"

object Threading {
    /** The logging scope of the current thread, if any. */
    val currentLoggingScopeName: String? get() = ThreadContext.get(SCOPE_KEY)

    /**
     * Runs [block] with the logging scope set to [name] (or cleared if null), restoring the previous scope afterwards. Used to
     * carry a scope into worker threads.
     */
    fun <T> runWithLoggingScope(name: String?, block: () -> T): T {
        // The previous scope is kept so nested calls restore the outer one instead of clearing it.
        val previous = ThreadContext.get(SCOPE_KEY)
        setScope(name)
        try {
            return block()
        } finally {
            // Restoring in finally stops a pooled thread carrying this scope into its next task
            // when block throws.
            setScope(previous)
        }
    }

    private fun setScope(name: String?) {
        if (name != null) ThreadContext.put(SCOPE_KEY, name) else ThreadContext.remove(SCOPE_KEY)
    }
}

/**
 * Runs [block] inside a temporary [ForkJoinPool] of the given parallelism whose threads are named after [threadName], so that
 * parallel streams started by the block use that pool, then shuts the pool down. Exceptions from the block are rethrown as is.
 */
fun <T> scopedForkJoinPool(parallelism: Int, threadName: String, block: () -> T): T {
    // Read on the calling thread, because worker threads start with no context and copy this value
    // in onStart.
    val scope = Threading.currentLoggingScopeName
    val factory = ForkJoinPool.ForkJoinWorkerThreadFactory { pool ->
        object : ForkJoinWorkerThread(pool) {
            override fun onStart() {
                super.onStart()
                if (scope != null) ThreadContext.put(SCOPE_KEY, scope)
            }
        }.also { it.name = "$threadName ${it.poolIndex}" }
    }
    // A null handler leaves uncaught worker exceptions to default handling; asyncMode false keeps
    // LIFO order for forked tasks.
    val pool = ForkJoinPool(parallelism, factory, null, false)
    try {
        // Running block as a task of this pool makes parallel streams inside it use this pool
        // rather than the common one.
        return pool.submit(Callable { block() }).get()
    } catch (e: ExecutionException) {
        // Unwrapped so callers see the block's own exception, not the ExecutionException around
        // it.
        throw e.cause ?: e
    } finally {
        // shutdown accepts no new work; idle threads then exit, so each call leaves no pool
        // behind.
        pool.shutdown()
    }
}

/**
 * Runs [block], which is expected to block the thread (e.g. reading a process's output), telling the fork/join pool the
 * current thread may be a worker of so that it can add a thread to keep its parallelism.
 */
fun <T> signalBlocking(block: () -> T): T {
    // Set once by block(); from then on isReleasable is true, so managedBlock never runs block
    // twice.
    var result: Result<T>? = null
    ForkJoinPool.managedBlock(object : ForkJoinPool.ManagedBlocker {
        override fun block(): Boolean {
            // runCatching stores any Throwable so it is rethrown on this thread by getOrThrow.
            result = runCatching(block)
            return true
        }

        // Null at first, so block() always runs exactly once.
        override fun isReleasable(): Boolean = result != null
    })
    // Non-null here: managedBlock returns only after block() has returned true.
    return result!!.getOrThrow()
}
