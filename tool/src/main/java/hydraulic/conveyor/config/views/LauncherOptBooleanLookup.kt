/*
 * Defers the Boolean read to property access, using the Type from LauncherOptBooleanLookupType at
 * the stored path.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value from the config on each access.
 */
class LauncherOptBooleanLookup<T, V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<T, V?> {
    /**
     * A new type holder is created on each call.
     */
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V? = config.read(path, LauncherOptBooleanLookupType().type)
}
