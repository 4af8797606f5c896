package hydraulic.factory.tasks

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.kotlin.utils.text.withSpacesBetweenRunTogetherWords
import hydraulic.shell.Shell
import java.util.Collections
import java.util.ResourceBundle
import java.util.WeakHashMap

/**
 * A step of a build. Its dependencies are the tasks it holds in its fields, plus any that it adds by overriding
 * [dependencies].
 */
interface BuildTask : Summarizable {
    val dependencies: TaskDependencies get() = TaskDependencies.heldBy(this)

    /**
     * Why this task can't be built, or null if it can. A task is unavailable when one of its required dependencies is;
     * an unavailable [OptionalDependency] is set to null instead, and the task stays available.
     */
    val unavailability: Unavailable?
        get() {
            val deps = dependencies
            for (dep in deps) {
                val why = dep.unavailability ?: continue
                val field = deps.optionalField(dep)
                if (field != null) {
                    field.set(this, null)
                    continue
                }
                val message = "Depends on ${dep.displayName}, which is unavailable: ${why.message}"
                return if (why is DisabledByConfiguration) DisabledByConfiguration(why.configKey, message) else Unavailable(message)
            }
            return null
        }

    /** Free-form labels attached to the task by whoever created it, e.g. "display-label". */
    val extraData: MutableMap<String, String> get() = synchronized(extraDataOfTasks) { extraDataOfTasks.getOrPut(this) { Collections.synchronizedMap(LinkedHashMap()) } }

    val displayName: String
        get() {
            val name = javaClass.simpleName.removeSuffix("Task").withSpacesBetweenRunTogetherWords()
            return extraData["display-label"]?.let { "$name $it" } ?: name
        }

    fun description(translations: ResourceBundle?): String =
        translations?.takeIf { it.containsKey(javaClass.name) }?.getString(javaClass.name) ?: displayName

    /** Does the work of the task in the [shell]'s current directory. */
    fun build(shell: Shell)

    open class Unavailable(val message: String) {
        override fun toString() = message
    }

    /** The task was switched off by (or lacks) the config key [configKey], which is a full path like `app.mac.sign`. */
    class DisabledByConfiguration(val configKey: String, message: String = "Disabled by configuration ($configKey)") : Unavailable(message)
}

private val extraDataOfTasks = WeakHashMap<BuildTask, MutableMap<String, String>>()
