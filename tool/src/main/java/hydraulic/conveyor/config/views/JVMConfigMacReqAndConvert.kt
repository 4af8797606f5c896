/*
 * Reads a required setting with a caller-given reflective type and turns it into a JVMConfig.Mac
 * through convert. Everything runs in provideDelegate while the owning object initialises the
 * property, so errors surface at that point. The converted value is stored in
 * JVMConfigMacReqAndConvertValue for all later reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMConfigMacReqAndConvert<T, D>internal constructor(
    private val _config: Config,
    private val type: Type,
    private val convert: (Any) -> JVMConfig.Mac
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig.Mac>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, JVMConfig.Mac> {
        // Config key is the property name without leading underscores, in kebab case.
        val name = toKebabCase(property.name.dropWhile { it == '_' })
        // A null from the reader means the key is absent.
        val obj = ConfigReaders.read<Any>(_config, name, type)
            ?: throw ConfigException.Missing(_config.origin(), name)
        val converted = try {
            convert(obj)
        } catch (e: Exception) {
            // Wraps any exception from convert. A message-less exception for a property named _mac
            // yields "mac failed validation (IllegalStateException)".
            throw ConfigException.BadValue(
                _config.getValue(name).origin(),
                name,
                e.message ?: "$name failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        return JVMConfigMacReqAndConvertValue<Any?, JVMConfig.Mac>(converted)
    }
}
