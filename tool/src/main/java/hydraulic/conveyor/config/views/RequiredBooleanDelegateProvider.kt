/*
 * Reads a required boolean once, when the delegate is provided, from a path built from the
 * property name with leading underscores removed and then kebab-cased. A null read throws
 * ConfigException.Missing with the config's origin. A missing key therefore fails while the owning
 * property is initialised, not on its first access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredBooleanDelegateProvider<in T, out D : Any>(val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean> {
        val path = property.name.trimStart('_').toKebabCase()
        val value = ConfigReaders.read<Boolean>(config, path, RequiredBooleanType().type)
        if (value === null)
            throw ConfigException.Missing(config.origin(), path)
        return RequiredBooleanDelegate(value)
    }
}
