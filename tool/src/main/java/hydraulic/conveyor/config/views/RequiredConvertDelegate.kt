/*
 * Supplies a required JVMConfig property. The raw value is read with a caller-given Type, then
 * passed through the convert function, once, when the property is initialised.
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

internal class RequiredConvertDelegate(private val config: Config, private val type: Type, private val convert: (value: Any) -> JVMConfig) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, JVMConfig> {
        // All leading underscores are stripped so that backing properties map to the same key.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()
        // A null read means the key is absent and throws Missing against the whole config's
        // origin.
        val value = ConfigReaders.read<Any>(config, key, type)
            ?: throw ConfigException.Missing(config.origin(), key)
        @Suppress("UNCHECKED_CAST")
        return ConvertedValueProperty(try {
            convert(value)
        } catch (e: Exception) {
            // Conversion errors become BadValue, pointing at this key's own origin and keeping the
            // cause. An exception with no message, such as an IllegalStateException, gives "key
            // failed validation (IllegalStateException)".
            val origin = config.getValue(key).origin()
            val m = e.message ?: "$key failed validation (${e.javaClass.simpleName})"
            throw ConfigException.BadValue(origin, key, m, e)
        }) as ReadOnlyProperty<Any?, JVMConfig>
    }
}
