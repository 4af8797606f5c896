/*
 * Builds a delegate for a required string-to-string map. The raw value is read with the caller's
 * Type and reshaped by the caller's convert function, once, inside provideDelegate. The result is
 * then served on every access. A missing key raises ConfigException.Missing. A conversion failure
 * is reported as ConfigException.BadValue at the value's own origin, so both problems surface
 * while the owning object is constructed.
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

class StringMapReqAndConvertProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Map<kotlin.String, kotlin.String>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Map<kotlin.String, kotlin.String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Map<kotlin.String, kotlin.String>> {
        val configKey = property.name.dropWhile { it == '_' }.toKebabCase()
        // The raw value is typed only as Any?, and its shape is whatever the supplied Type makes
        // ConfigReaders.read return. That shape is what convert must accept.
        val readValue: Any? = ConfigReaders.read(config, configKey, type)
        if (readValue == null)
            throw ConfigException.Missing(config.origin(), configKey)
        else {
            val converted = try {
                convert(readValue)
            } catch (e: Exception) {
                val message = e.message
                    ?: "${configKey} failed validation (${e.javaClass.simpleName})"
                throw ConfigException.BadValue(
                    config.getValue(configKey).origin(),
                    configKey,
                    message,
                    e
                )
            }
            return object : ReadOnlyProperty<Any?, Map<kotlin.String, kotlin.String>> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): Map<kotlin.String, kotlin.String> = converted
            }
        }
    }
}
