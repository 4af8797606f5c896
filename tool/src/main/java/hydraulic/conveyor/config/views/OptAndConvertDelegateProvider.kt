/*
 * Builds a read-only property delegate that reads an optional config value once, when the delegate
 * is provided, and converts it into launchers. The path comes from the property name,
 * ConfigReaders reads the raw value using the given type, and the result is kept in an
 * OptAndConvertValueDelegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValue
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.JVMConfig.Launcher
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptAndConvertDelegateProvider<in T, out D : Any>(
    val config: Config,
    val type: Type,
    val convert: (ConfigValue) -> List<Launcher>,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<Launcher>?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<Launcher>?> {
        // Leading underscores are dropped before kebab-casing, so _fooBar reads foo-bar.
        val path = property.name.trimStart('_').toKebabCase()
        val value = ConfigReaders.read<ConfigValue>(config, path, type)
        val converted = value?.let {
            try {
                convert(it)
            } catch (e: Exception) {
                throw ConfigException.BadValue(
                    path,
                    e.message ?: "$path failed validation (${e.javaClass.simpleName})",
                    e,
                )
            }
        }
        return OptAndConvertValueDelegate(converted)
    }
}
