package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value from the config on each access, falling back to the default.
 */
class LauncherOptOrStringListLookup<T, V>(
    private val config: Config,
    private val path: String,
    private val default: V
) : ReadOnlyProperty<T, V> {
    /**
     * Falls back to `default` whenever `read` returns null. An empty list that was read is kept,
     * not replaced.
     */
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V = config.read(path, LauncherOptOrStringListLookupType().type) ?: default
}
