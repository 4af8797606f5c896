/*
 * Chooses for each delegated property whether an optional WindowsConfig is read once at binding or
 * on every access. Either way the key is the property name in kebab case, so the name fixes which
 * entry is read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class WindowsConfigOptProvider(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,WindowsConfig?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, WindowsConfig?> {
        // Leading underscores of the property name are not part of the config key.
        val configPath = toKebabCase(property.name.trimStart('_'))
        // The preread branch keeps even a null result for good; the lazy branch keeps only the
        // config and key and rereads each time.
        return if (preread) {
            val value: WindowsConfig? = ConfigReaders.read(config, configPath, WindowsConfigPrereadType().type)
            WindowsConfigPrereadDelegate(value)
        } else {
            WindowsConfigLazyDelegate(config, configPath)
        }
    }
}
