package hydraulic.factory.builds

/**
 * Something whose state can be summed up as text for the cache key of a task that depends on it.
 *
 * @see hydraulic.factory.tasks.CachedBuildTask.summarizeDependency
 */
interface Summarizable
