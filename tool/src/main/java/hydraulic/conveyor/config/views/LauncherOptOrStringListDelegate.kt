/*
 * Builds a List<String> delegate keyed on the property name, read once at creation when preread is
 * set, else on each access. A null read becomes default in both modes, so the property is never
 * null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherOptOrStringListDelegate<T, D>(
    private val preread: Boolean,
    private val config: Config,
    private val default: List<String>
) : PropertyDelegateProvider<T, ReadOnlyProperty<T, List<String>>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, List<String>> {
        // Leading underscores are removed first, so _args and args share one key.
        val kebabKey = property.name.dropWhile { it == '_' }.toKebabCase()
        return if (preread) {
            LauncherOptOrStringListValue(
                config.read(
                    kebabKey,
                    LauncherOptOrStringListType().type
                ) ?: default
            )
        } else {
            LauncherOptOrStringListLookup<T, List<String>>(config, kebabKey, default)
        }
    }
}
