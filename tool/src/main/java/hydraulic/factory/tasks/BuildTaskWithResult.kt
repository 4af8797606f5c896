package hydraulic.factory.tasks

/** A task that produces a value. Reading [result] builds the task if it has not been built yet. */
interface BuildTaskWithResult<T> : BuildTask {
    val result: T
}
