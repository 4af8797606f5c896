/*
 * Keeps one process-wide progress consumer behind a lock. getGlobalTracker creates it lazily, and
 * closeGlobalProgressTracker tears it down. Each report passes through ProgressFixup to a splitter
 * that feeds both a logger and a display chosen from the terminal's capabilities. Closing clears
 * the shared reference, so the next getGlobalTracker call builds a fresh tracker.
 */
package hydraulic.app.impl

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.LegacyTerminalProgressTracker
import hydraulic.progress.ProgressConsumerInvoker
import hydraulic.progress.ProgressConsumerResetter
import hydraulic.progress.ProgressFixup
import hydraulic.progress.ProgressLogger
import hydraulic.progress.ProgressPacer
import hydraulic.progress.ProgressPrinter
import hydraulic.types.progress.Progress

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

/**
 * A single shared progress tracker, so that an exception thrown during a command can close down
 * any extant progress tracker.
 */
private val lock = ReentrantLock()
private var _tracker: GlobalProgressTracker? = null

/**
 * stdOutIsForHumans only matters when the tracker is created; later calls return the existing one
 * whatever they pass.
 */
internal fun getGlobalTracker(stdOutIsForHumans: Boolean): Progress.Consumer = lock.withLock {
    if (_tracker == null) {
        _tracker = GlobalProgressTracker(stdOutIsForHumans)
    }
    _tracker!!
}

internal fun closeGlobalProgressTracker() {
    lock.withLock {
        _tracker?.close()
    }
}

private class GlobalProgressTracker(stdOutIsForHumans: Boolean) : Progress.Consumer, AutoCloseable {

    /**
     * A fancy terminal gets a live display; otherwise a human reader gets printed progress paced
     * by 2f; otherwise display updates are dropped.
     */
    val tracker: Progress.Consumer = if (TerminalAccess.fancy)
            ProgressConsumerInvoker.wrap(ProgressConsumerResetter { LegacyTerminalProgressTracker(TerminalAccess.terminal) })
        else if (stdOutIsForHumans)
            ProgressPacer(ProgressPrinter(), 2f)
        else IgnoreProgress

    val log = ProgressConsumerResetter { ProgressLogger() }

    /**
     * The log receives each report before the display does.
     */
    val splitter = Progress.Consumer { report ->
        log.accept(report)
        tracker.accept(report)
    }

    val fixup = ProgressFixup(splitter)

    override fun accept(progress: Progress) {
        fixup.accept(progress)
    }

    override fun close() {
        // closeGlobalProgressTracker already holds this lock; ReentrantLock lets the same thread
        // take it again.
        lock.withLock {
            (tracker as? AutoCloseable)?.close()
            log.close()
            _tracker = null
        }
    }
}
