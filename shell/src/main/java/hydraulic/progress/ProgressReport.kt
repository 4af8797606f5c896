package hydraulic.progress

import hydraulic.types.progress.Progress

import java.util.concurrent.atomic.AtomicLong

/**
 * Shared by every report in the process, so each constructed report gets its own operation number.
 */
private val operationIds = AtomicLong()

/**
 * An immutable report on an operation. The `with` methods return reports on the same operation, so consumers can
 * tell several operations in flight apart even when their names are alike; a newly constructed report starts a new
 * operation. An operation is finished when its completed work reaches a known total.
 */
class ProgressReport private constructor(
    val name: String,
    override val totalWork: Long?,
    override val completedWork: Long,
    override val units: Progress.Units,
    internal val operation: Long,
) : Progress {
    constructor(
        name: String,
        totalWork: Long? = null,
        completedWork: Long = 0,
        units: Progress.Units = Progress.Units.ITEMS
    ) : this(name, totalWork, completedWork, units, operationIds.incrementAndGet())

    // The Int total is widened to Long; completed work starts at zero and units are items.
    constructor(name: String, totalWork: Int) : this(name, totalWork.toLong())

    override val message: String get() = name

    override fun immutableReport(): ProgressReport = this

    fun withExpectedTotal(totalWork: Long) = copy(totalWork = totalWork)

    // Adds to the current completed work; the operation stays the same.
    fun withIncremented(amount: Long) = copy(completedWork = completedWork + amount)

    /** The same report under another message; a null message keeps the current one. */
    fun withMessage(message: String?) = copy(name = message ?: name)

    internal fun withCompleted(completedWork: Long) = copy(completedWork = completedWork)

    /** This operation as finished. Without a known total, the work done so far becomes the total. */
    internal fun finished(): ProgressReport {
        // At least 1 is used so the result counts as finished: 0 done with no total becomes 1 of
        // 1.
        val total = totalWork ?: maxOf(completedWork, 1L)
        return copy(totalWork = total, completedWork = total)
    }

    // A total of 0 counts as finished at once, as does completed work beyond the total.
    internal val isFinished: Boolean get() = totalWork != null && completedWork >= totalWork

    internal fun sameAs(other: ProgressReport?) = other != null && other.operation == operation &&
        other.name == name && other.totalWork == totalWork && other.completedWork == completedWork && other.units == units

    private fun copy(
        name: String = this.name,
        totalWork: Long? = this.totalWork,
        completedWork: Long = this.completedWork
    ) = ProgressReport(name, totalWork, completedWork, units, operation)

    override fun toString() = describe()
}
