package hydraulic.progress

import hydraulic.types.progress.Progress

import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream

/** Reports sent while reading a stream are at least this far apart. */
private const val STREAM_REPORT_INTERVAL_NANOS = 100_000_000L

/**
 * Reports the bytes read from this stream as work done on top of the report's completed work, so a caller can share
 * one report across several streams and advance it itself. When closed, the final count is reported; a report
 * without a known total is then finished.
 */
fun InputStream.withProgress(consumer: Progress.Consumer?, report: ProgressReport): InputStream {
    // With no consumer the stream itself is returned and no report is sent.
    if (consumer == null) return this
    consumer.accept(report)
    return object : FilterInputStream(this) {
        private var count = 0L
        // Set at wrapping time, so the first timed report comes at least 100 ms after the stream
        // was wrapped.
        private var lastReport = System.nanoTime()
        private var closed = false

        private fun advance(n: Long) {
            // read gives -1 at end of stream and skip may give 0; neither counts as progress.
            if (n <= 0) return
            count += n
            val now = System.nanoTime()
            if (now - lastReport >= STREAM_REPORT_INTERVAL_NANOS) {
                lastReport = now
                // withIncremented adds to the report's own completed work: 1000 already done plus
                // 4096 read is sent as 5096.
                consumer.accept(report.withIncremented(count))
            }
        }

        override fun read(): Int = super.read().also { if (it != -1) advance(1) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { advance(it.toLong()) }

        override fun skip(n: Long): Long = super.skip(n).also { advance(it) }

        override fun close() {
            try {
                super.close()
            } finally {
                // Guarded so a second close sends no second final report. The report still goes
                // out when closing the underlying stream throws.
                if (!closed) {
                    closed = true
                    val last = report.withIncremented(count)
                    consumer.accept(if (last.totalWork == null) last.finished() else last)
                }
            }
        }
    }
}

/** Reports the items taken from this iterable, out of its size when it is a collection. */
fun <T> Iterable<T>.withProgress(consumer: Progress.Consumer?, report: ProgressReport): Iterable<T> {
    if (consumer == null) return this
    val start = (this as? Collection<*>)?.let { report.withExpectedTotal(it.size.toLong()) } ?: report
    // Every call to iterator() sends the start report again and counts from zero.
    return Iterable {
        val inner = iterator()
        consumer.accept(start)
        object : Iterator<T> {
            private var taken = 0L
            private var finished = false

            override fun hasNext(): Boolean {
                val result = inner.hasNext()
                if (!result && !finished) {
                    finished = true
                    consumer.accept(start.withIncremented(taken).finished())
                }
                return result
            }

            override fun next(): T {
                // Taking the next item means the previous one is done.
                if (taken > 0) consumer.accept(start.withIncremented(taken))
                taken++
                return inner.next()
            }
        }
    }
}

/** Reports [message] as an operation of unknown size for as long as [block] runs. */
inline fun <T> indeterminate(consumer: Progress.Consumer?, message: String, block: () -> T): T {
    val report = ProgressReport(message)
    consumer?.accept(report)
    try {
        return block()
    } finally {
        // Sent in finally, so a failing block still finishes the operation, as 1 done of 1.
        consumer?.accept(report.withExpectedTotal(1).withIncremented(1))
    }
}

/** Reports [message] to this consumer as an operation of unknown size for as long as [block] runs. */
@JvmName("indeterminateWith")
inline fun <T> Progress.Consumer?.indeterminate(message: String, block: () -> T): T =
    indeterminate(this, message, block)

/** Opens this file for reading, reporting the bytes read out of its size. */
fun Path.inputStreamWithProgress(consumer: Progress.Consumer, message: String): InputStream =
    inputStream().withProgress(consumer, ProgressReport(message, fileSize(), units = Progress.Units.BYTES))

/**
 * Runs [action] on every element in parallel (in the current fork/join pool), reporting each finished element. The
 * first failure is rethrown.
 */
fun <T> Collection<T>.parallelForEachWithProgress(consumer: Progress.Consumer, message: String, action: (T) -> Unit) {
    // use closes the emitter even when an action throws, and its closing report is marked finished
    // at the full total either way.
    ProgressEmitter(ProgressReport(message, size.toLong()), consumer).use { emitter ->
        parallelStream().forEach {
            action(it)
            emitter.increment()
        }
    }
}
