/*
 * Reads a required string-to-string map once, when the delegate is provided, from the property
 * name with leading underscores removed and then kebab-cased. If the read gives null, it throws
 * ConfigException.Missing with the config's origin and path, so the error appears while the
 * property is initialised. Otherwise the map is kept in a RequiredMapDelegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredMapDelegateProvider<in T, out D : Any>(val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Map<String, String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Map<String, String>> {
        val path = property.name.trimStart('_').toKebabCase()
        val value = ConfigReaders.read<Map<String, String>>(config, path, RequiredMapType().type)
        if (value === null)
            throw ConfigException.Missing(config.origin(), path)
        return RequiredMapDelegate(value)
    }
}
