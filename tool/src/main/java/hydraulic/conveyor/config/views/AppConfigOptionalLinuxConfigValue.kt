package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate holding a value read eagerly from the config.
 */
class AppConfigOptionalLinuxConfigValue<T, V>(private val value: V) : ReadOnlyProperty<T, V?> {
    /**
     * Returns the value captured at creation; a null here means absent.
     */
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = value

}
