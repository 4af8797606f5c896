/*
 * Reads a required value once, at delegate creation, with the given Type, and converts it to the
 * String the property returns.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MacReqAndConvertDelegate<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> String
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, String> {
        val kebabKey = property.name.dropWhile { it == '_' }.toKebabCase()
        // A null read counts as missing and is reported against the config's origin.
        val value = config.read<Any?>(kebabKey, type)
            ?: throw ConfigException.Missing(config.origin(), kebabKey)
        // Conversion exceptions become BadValue at the value's origin; if the message is null, key
        // foo and an IllegalArgumentException give "foo failed validation
        // (IllegalArgumentException)".
        val converted = try { convert(value) } catch (e: Exception) {
            throw ConfigException.BadValue(
                config.getValue(kebabKey).origin(),
                kebabKey,
                e.message ?: "$kebabKey failed validation (${e::class.java.simpleName})",
                e
            )
        }
        return MacReqAndConvertValue<T, String>(converted)
    }
}
