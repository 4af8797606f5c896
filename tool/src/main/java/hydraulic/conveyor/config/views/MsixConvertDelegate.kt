/*
 * Reads one config key when the property is declared and converts it to
 * WindowsConfig.Manifests.MSIX through the supplied function. The result is stored in
 * MsixConvertValue, and a null read throws ConfigException.Missing.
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

class MsixConvertDelegate<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> WindowsConfig.Manifests.MSIX
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, WindowsConfig.Manifests.MSIX>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, WindowsConfig.Manifests.MSIX> {
        val keyName = property.name.dropWhile { it == '_' }.toKebabCase()
        val value = ConfigReaders.read<Any>(config, keyName, type) ?: throw ConfigException.Missing(config.origin(), keyName)
        val converted = try {
            convert(value)
        } catch (ex: Exception) {
            // Conversion errors are rethrown as BadValue, located at the key's own value. An
            // exception without a message is reported as the key name plus its class's simple
            // name.
            val origin = config.getValue(keyName).origin()
            val message = ex.message ?: "$keyName failed validation (${ex.javaClass.simpleName})"
            throw ConfigException.BadValue(origin, keyName, message, ex)
        }
        return MsixConvertValue(converted)
    }
}
