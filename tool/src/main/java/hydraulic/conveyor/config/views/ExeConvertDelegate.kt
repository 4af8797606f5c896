/*
 * Binds a delegated property to one config key when the property is declared. It reads the key
 * with the given type, converts it to WindowsConfig.Manifests.EXE, and wraps the result in
 * ExeConvertValue, so a missing or bad entry fails while the owner is built rather than on first
 * access.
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

class ExeConvertDelegate<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> WindowsConfig.Manifests.EXE
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, WindowsConfig.Manifests.EXE>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, WindowsConfig.Manifests.EXE> {
        // Leading underscores are dropped before kebab-casing, so `_exe` and `exe` read the same
        // key.
        val keyName = property.name.dropWhile { it == '_' }.toKebabCase()
        val value = ConfigReaders.read<Any>(config, keyName, type) ?: throw ConfigException.Missing(config.origin(), keyName)
        val converted = try {
            convert(value)
        } catch (ex: Exception) {
            val origin = config.getValue(keyName).origin()
            val message = ex.message ?: "$keyName failed validation (${ex.javaClass.simpleName})"
            throw ConfigException.BadValue(origin, keyName, message, ex)
        }
        return ExeConvertValue(converted)
    }
}
