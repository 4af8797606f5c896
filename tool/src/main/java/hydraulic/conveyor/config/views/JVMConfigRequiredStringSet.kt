/*
 * Reads a required set-of-strings setting once, during property initialisation of the owning
 * object. The type comes from a new JVMConfigRequiredStringSetType. The resulting set is held by a
 * JVMConfigRequiredStringSetValue, which answers every later read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigRequiredStringSet<T, D>internal constructor(private val _config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Set<String>>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Set<String>> {
        // Config key is the property name without leading underscores, in kebab case.
        val name = toKebabCase(property.name.dropWhile { it == '_' })
        val obj = ConfigReaders.read<Any>(_config, name, JVMConfigRequiredStringSetType().type)
            ?: throw ConfigException.Missing(_config.origin(), name)
        // Missing keys never reach this cast, and the delegate returns this same Set instance on
        // every read.
        return JVMConfigRequiredStringSetValue<Any?, Set<String>>(obj as Set<String>)
    }
}
