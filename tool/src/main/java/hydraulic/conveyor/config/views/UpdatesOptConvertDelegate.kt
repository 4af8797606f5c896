/*
 * Reads an optional Int setting when the property is declared. If the read returns null, the
 * property is null and convert is never called, so only a present value is converted.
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

class UpdatesOptConvertDelegate<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> Int
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, Int?>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, Int?> {
        val keyName = property.name.dropWhile { it == '_' }.toKebabCase()
        val value = ConfigReaders.read<Any?>(config, keyName, type)
        val converted = try { value?.let { convert(it) } } catch(ex: Exception) {
            val message = ex.message ?: "$keyName failed validation (${ex.javaClass.simpleName})"
            // Conversion errors become BadValue keyed by name only, with no origin attached. An
            // exception without a message is reported as the key name and its class's simple name.
            throw ConfigException.BadValue(keyName, message, ex)
        }
        return UpdatesOptConvertValue(converted)
    }
}
