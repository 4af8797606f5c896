/*
 * Reads a required list-of-strings setting when the owning object initialises the property, using
 * the type from a new JVMConfigRequiredStringList2Type. The list is kept in a
 * JVMConfigRequiredStringList2Value for every later read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigRequiredStringList2<T, D>internal constructor(private val _config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
        // Config key is the property name without leading underscores, in kebab case.
        val name = toKebabCase(property.name.dropWhile { it == '_' })
        // The only difference from JVMConfigRequiredStringList is that the reflective type comes
        // from JVMConfigRequiredStringList2Type.
        val obj = ConfigReaders.read<Any>(_config, name, JVMConfigRequiredStringList2Type().type)
            ?: throw ConfigException.Missing(_config.origin(), name)
        return JVMConfigRequiredStringList2Value<Any?, List<String>>(obj as List<String>)
    }
}
