package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate holding the already converted signing key.
 */
class AppConfigSigningKeyValue<T, V>(private val converted: V) : ReadOnlyProperty<T, V> {
    /**
     * Returns the value converted once in provideDelegate, whatever the property or receiver.
     */
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = converted

}
