/*
 * Reads a required list-of-strings setting once, while the owning object initialises the property.
 * The reflective type comes from a new JVMConfigRequiredStringListType. The list is stored in a
 * JVMConfigRequiredStringListValue, which serves all later reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigRequiredStringList<T, D>internal constructor(private val _config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
        // Config key is the property name without leading underscores, in kebab case.
        val name = toKebabCase(property.name.dropWhile { it == '_' })
        val obj = ConfigReaders.read<Any>(_config, name, JVMConfigRequiredStringListType().type)
            ?: throw ConfigException.Missing(_config.origin(), name)
        // A null read already failed above with Missing, so the cast never sees null. An empty
        // list passes through as is.
        return JVMConfigRequiredStringListValue<Any?, List<String>>(obj as List<String>)
    }
}
