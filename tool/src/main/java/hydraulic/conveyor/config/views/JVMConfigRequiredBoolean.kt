/*
 * Reads a required Boolean setting when the owning object initialises the delegated property. The
 * reflective type comes from a fresh JVMConfigRequiredBooleanType. The value goes to a
 * JVMConfigRequiredBooleanValue, which returns it on each read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigRequiredBoolean<T, D>internal constructor(private val _config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean> {
        // Config key is the property name without leading underscores, in kebab case.
        val name = toKebabCase(property.name.dropWhile { it == '_' })
        val obj = ConfigReaders.read<Any>(_config, name, JVMConfigRequiredBooleanType().type)
            ?: throw ConfigException.Missing(_config.origin(), name)
        // There is no convert step, so a non-Boolean result throws ClassCastException here rather
        // than BadValue.
        return JVMConfigRequiredBooleanValue<Any?, Boolean>(obj as Boolean)
    }
}
