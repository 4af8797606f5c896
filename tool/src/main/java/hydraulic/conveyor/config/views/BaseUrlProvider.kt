/*
 * Resolves a delegated URI property from config once, when the delegate is provided: the property
 * name gives the path, the raw value is read and converted, and BaseUrlValue returns that result
 * on every later read. Errors therefore appear while the owner is being built.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders.read
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class BaseUrlProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> URI
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {

    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, URI> {
        // Leading underscores are dropped before kebab-casing, so _x and x read the same path.
        val simpleName = property.name.dropWhile { it == '_' }
        val configPath = simpleName.toKebabCase()
        val rawValue: Any = (config.read(configPath, type)
            ?: throw ConfigException.Missing(config.origin(), configPath))
        // Conversion failures are reported against the origin of the offending value.
        val converted = try {
            convert(rawValue)
        } catch (e: Exception) {
            val origin = config.getValue(configPath).origin()
            // If the error has no message, text is made instead, e.g. path p and a bare
            // NullPointerException give p failed validation (NullPointerException).
            val message = e.message ?: "$configPath failed validation (${e.javaClass.simpleName})"
            throw ConfigException.BadValue(origin, configPath, message, e)
        }
        return BaseUrlValue(converted)
    }
}
