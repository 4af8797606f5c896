/*
 * Reads a required setting with a caller-given reflective type and converts it into a
 * JVMConfig.Launcher. provideDelegate does all the work when the owning object initialises the
 * property, so a missing or rejected value fails then and not on a later read.
 * JVMConfigLauncherReqAndConvertValue then holds the converted result.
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

class JVMConfigLauncherReqAndConvert<T, D>internal constructor(
    private val _config: Config,
    private val type: Type,
    private val convert: (Any) -> JVMConfig.Launcher
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig.Launcher>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, JVMConfig.Launcher> {
        // Config key is the property name without leading underscores, in kebab case.
        val name = toKebabCase(property.name.dropWhile { it == '_' })
        // A null read counts as a missing key and is reported at the origin of the whole config.
        val obj = ConfigReaders.read<Any>(_config, name, type)
            ?: throw ConfigException.Missing(_config.origin(), name)
        val converted = try {
            convert(obj)
        } catch (e: Exception) {
            // Any failure in convert becomes a BadValue at the origin of the value. If the
            // exception has no message, a fallback message is built from the key and the exception
            // class.
            throw ConfigException.BadValue(
                _config.getValue(name).origin(),
                name,
                e.message ?: "$name failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        return JVMConfigLauncherReqAndConvertValue<Any?, JVMConfig.Launcher>(converted)
    }
}
