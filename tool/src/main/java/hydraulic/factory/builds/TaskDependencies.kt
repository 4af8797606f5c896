package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * The tasks a task depends on, in order and without repeats. A dependency read from an [OptionalDependency] field
 * remembers that field, so it can be set to null when the dependency is unavailable.
 */
class TaskDependencies private constructor(private val entries: Map<BuildTask, Field?>) : Iterable<BuildTask> {
    /**
     * Iteration follows insertion order, because every instance is built from a LinkedHashMap.
     */
    override fun iterator(): Iterator<BuildTask> = entries.keys.iterator()

    /** The [OptionalDependency] field that holds [task], or null if the task is a required dependency. */
    fun optionalField(task: BuildTask): Field? = entries[task]

    operator fun plus(task: BuildTask): TaskDependencies = plus(ofNotNull(task))

    operator fun plus(other: TaskDependencies?): TaskDependencies {
        if (other == null) return this
        val merged = LinkedHashMap(entries)
        // putIfAbsent keeps a task's first entry, so whether it counts as optional is decided by
        // whichever side held it first.
        for ((task, field) in other.entries) merged.putIfAbsent(task, field)
        return TaskDependencies(merged)
    }

    override fun toString() = entries.keys.joinToString(prefix = "[", postfix = "]") { it.displayName }

    companion object {
        fun ofNotNull(vararg tasks: BuildTask?): TaskDependencies =
            TaskDependencies(tasks.filterNotNull().associateWithTo(LinkedHashMap()) { null })

        /**
         * The tasks held in the fields of [owner] and its superclasses. Synthetic fields (an inner class's link to its
         * outer instance) are skipped.
         */
        fun heldBy(owner: BuildTask): TaskDependencies {
            val found = LinkedHashMap<BuildTask, Field?>()
            var clazz: Class<*>? = owner.javaClass
            // Subclass fields are read before superclass ones, and the walk stops at Object.
            while (clazz != null && clazz != Any::class.java) {
                for (field in clazz.declaredFields) {
                    if (field.isSynthetic || Modifier.isStatic(field.modifiers) || !BuildTask::class.java.isAssignableFrom(field.type)) continue
                    // Needed to read private fields.
                    field.isAccessible = true
                    val task = field.get(owner) as BuildTask? ?: continue
                    // A task that holds a reference to itself is not its own dependency.
                    if (task === owner) continue
                    found.putIfAbsent(task, field.takeIf { it.isAnnotationPresent(OptionalDependency::class.java) })
                }
                clazz = clazz.superclass
            }
            return TaskDependencies(found)
        }
    }
}
