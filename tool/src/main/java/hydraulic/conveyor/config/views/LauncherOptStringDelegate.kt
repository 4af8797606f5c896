/*
 * Chooses how a nullable String property is backed, keyed on its name without leading underscores.
 * With preread, the config is read here once using LauncherOptStringType, and the result is
 * wrapped in LauncherOptStringValue; otherwise LauncherOptStringLookup receives only the config
 * and the key.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherOptStringDelegate<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, String?> {
        val kebabKey = property.name.dropWhile { it == '_' }.toKebabCase()
        return if (preread) {
            LauncherOptStringValue(config.read(kebabKey, LauncherOptStringType().type))
        } else {
            LauncherOptStringLookup(config, kebabKey)
        }
    }
}
