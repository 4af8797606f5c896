/*
 * Reads an optional config value of the given type once, when the delegate is provided, and runs
 * it through convert, reporting conversion failures as a config BadValue under the property's key.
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

class OptionalConverted<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (v: Any?) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.Updates?>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>):
            ReadOnlyProperty<Any?, WindowsConfig.Updates?> {
        val name = property.name.trimStart('_').toKebabCase()
        // A null read skips convert and the property stays null; errors thrown by the read itself
        // are not wrapped.
        return OptionalConvertedValue(ConfigReaders.read<Any>(config, name, type)?.let {
            try {
                convert(it)
            } catch (ex: Exception) {
                throw ConfigException.BadValue(name, ex.message ?: "$name failed validation (${ex.javaClass.simpleName})", ex)
            }
        })
    }
}
