/*
 * Reads a mandatory Boolean key when the delegate is provided, so a missing key fails during
 * initialization of the owning property rather than on first access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredBoolean<T, D>(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>):
            ReadOnlyProperty<Any?, Boolean> {
        val name = property.name.trimStart('_').toKebabCase()
        // A null result is reported as Missing with the config's origin and the kebab-case key.
        val value = ConfigReaders.read<Boolean?>(config, name, RequiredBooleanType().type)
            ?: throw ConfigException.Missing(config.origin(), name)
        return RequiredBooleanValue(value)
    }
}
