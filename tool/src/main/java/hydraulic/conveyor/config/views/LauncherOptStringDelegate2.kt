/*
 * Backs a nullable String property keyed on its name with leading underscores removed. With
 * preread, the value is read once here through LauncherOptStringDelegate2Type and fixed in
 * LauncherOptStringDelegate2Value; otherwise LauncherOptStringDelegate2Lookup reads it again on
 * every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherOptStringDelegate2<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, String?> {
        val kebabKey = property.name.dropWhile { it == '_' }.toKebabCase()
        return if (preread) {
            LauncherOptStringDelegate2Value(config.read(kebabKey, LauncherOptStringDelegate2Type().type))
        } else {
            LauncherOptStringDelegate2Lookup(config, kebabKey)
        }
    }
}
