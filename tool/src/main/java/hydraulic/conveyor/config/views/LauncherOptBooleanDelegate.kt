/*
 * Builds a nullable Boolean delegate keyed on the property name. With preread, the value is read
 * once when the delegate is created and stays fixed; otherwise each access reads the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherOptBooleanDelegate<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, Boolean?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, Boolean?> {
        // Leading underscores are dropped first, so _x and x share one key.
        val kebabKey = property.name.dropWhile { it == '_' }.toKebabCase()
        return if (preread) {
            LauncherOptBooleanValue(config.read(kebabKey, LauncherOptBooleanType().type))
        } else {
            LauncherOptBooleanLookup<T, Boolean>(config, kebabKey)
        }
    }
}
