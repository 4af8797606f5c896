/*
 * Builds the delegate for an Electron config property when the property is declared. It reads the
 * raw value at a key derived from the property name, converts it with the supplied function, and
 * hands the result to ElectronConvertedValueDelegate, so a missing or invalid value fails while
 * the owner is being constructed, not on first access.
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

@Suppress("LocalVariableName", "VARIABLE_IN_SINGLETON_WITHOUT_THREAD_LOCAL", "PrivatePropertyName")
class ElectronReqAndConvertProvider<T, out D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> Any
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ElectronConfig>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, ElectronConfig> {

        // Leading underscores are dropped before kebab-casing, so a property `_fooBar` reads the
        // key `foo-bar`.
        val path = property.name.dropWhile { it == '_' }.toKebabCase()

        val value: Any = ConfigReaders.read(config, path, type)
            ?: throw ConfigException.Missing(config.origin(), path)

        return ElectronConvertedValueDelegate(try {
            convert(value)
        } catch (e: Exception) {
            throw ConfigException.BadValue(
                config.getValue(path).origin(),
                path,
                "${e.message ?: "$path failed validation (${e::class.java.simpleName})"}",
                e
            )
        })
    }

}
