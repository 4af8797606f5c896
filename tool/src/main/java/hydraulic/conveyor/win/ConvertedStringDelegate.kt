package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Reads a required setting of the given [type] and passes it through [convert] when the delegate is
// provided; a failing conversion is reported as a `ConfigException.BadValue` at the setting's origin.
class ConvertedStringDelegate(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> String,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        val name = property.name.trimStart('_').toKebabCase()
        // The raw value is checked for null before conversion, so `convert` never sees an absent
        // setting.
        val raw = ConfigReaders.read<Any>(config, name, type)
            ?: throw ConfigException.Missing(config.origin(), name)
        val value: String = try {
            // Conversion runs once at delegation, so a bad value fails while the owner is built.
            convert(raw)
        } catch (e: Exception) {
            // Use the converter's message if it has one, otherwise describe the failure by exception type.
            val origin = config.getValue(name).origin()
            // For example, a converter throwing `IllegalStateException` with no message gives "key
            // failed validation (IllegalStateException)".
            val reason = e.message ?: "$name failed validation (${e::class.java.simpleName})"
            throw ConfigException.BadValue(origin, name, reason, e)
        }
        return object : ReadOnlyProperty<Any?, String> {
            /**
             * Always returns the converted value captured at delegation.
             */
            override fun getValue(thisRef: Any?, property: KProperty<*>) = value
        }
    }
}
