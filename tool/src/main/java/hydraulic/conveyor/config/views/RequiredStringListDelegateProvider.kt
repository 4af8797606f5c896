/*
 * Reads a required list of strings once, when the delegate is provided, using a path from the
 * property name with leading underscores removed and then kebab-cased. A null read throws
 * ConfigException.Missing carrying the config's origin and the path. A present list, even an empty
 * one, is kept in a RequiredStringListDelegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredStringListDelegateProvider<in T, out D : Any>(val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
        val path = property.name.trimStart('_').toKebabCase()
        val value = ConfigReaders.read<List<String>>(config, path, RequiredStringListType().type)
        if (value === null)
            throw ConfigException.Missing(config.origin(), path)
        return RequiredStringListDelegate(value)
    }
}
