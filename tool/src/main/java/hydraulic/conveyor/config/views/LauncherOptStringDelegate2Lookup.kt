/*
 * Resolves the String at path each time the property is read, with the Type from
 * LauncherOptStringDelegate2LookupType.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value from the config on each access.
 */
class LauncherOptStringDelegate2Lookup<T, V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<T, V?> {
    /**
     * The V? return type lets a null read pass straight through.
     */
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V? = config.read(path, LauncherOptStringDelegate2LookupType().type)
}
