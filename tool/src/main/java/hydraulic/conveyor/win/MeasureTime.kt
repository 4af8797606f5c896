package hydraulic.conveyor.win

import org.tinylog.kotlin.Logger

/** Runs [block], logs how long it took under [label], and returns its value. */
internal inline fun <T> measureTime(label: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        // Logging in finally records the time even when block throws. Integer division truncates,
        // so 1.9 ms logs as 1.
        Logger.debug { "$label took ${(System.nanoTime() - start) / 1_000_000} msec" }
    }
}
