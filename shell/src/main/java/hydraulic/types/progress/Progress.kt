package hydraulic.types.progress

import hydraulic.progress.ProgressReport

/**
 * How far a named operation has got: the work it has done and, when known, the work it has in total.
 */
interface Progress {
    /** What the operation is doing, shown to the user. */
    val message: String?

    /** The whole amount of work in [units], or null while it isn't known. */
    val totalWork: Long?

    /** The amount of work done so far in [units]. */
    val completedWork: Long

    /**
     * The unit of both totalWork and completedWork.
     */
    val units: Units

    /** A snapshot of this progress that doesn't change afterwards. */
    fun immutableReport(): ProgressReport

    enum class Units { ITEMS, BYTES }

    /** Receives progress reports. It may be called from several threads at once. */
    fun interface Consumer {
        /**
         * Because calls may overlap, implementations must guard any state they update.
         */
        fun accept(progress: Progress)
    }

    /** Something that reports its progress to a consumer given to it. */
    interface Trackable {
        fun trackProgressWith(consumer: Consumer): Trackable
    }
}
