/*
 * Chooses how an optional string property is read. With preread set, the value is read once when
 * the property is declared and held in OptionalValueDelegate; otherwise
 * OptionalConfigValueDelegate reads it on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@Suppress("LocalVariableName", "VARIABLE_IN_SINGLETON_WITHOUT_THREAD_LOCAL", "PrivatePropertyName")
class OptionalDelegateProvider<out T, out D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String?> {

        // The key is the property name without leading underscores, kebab-cased; for example,
        // `_vendor` gives `vendor`.
        val path = property.name.dropWhile { it == '_' }.toKebabCase()

        return if (preread) {
            val prereadValue = ConfigReaders.read<String>(config, path, PrereadStringTypeHolder().type)

            OptionalValueDelegate<Any?, String>(prereadValue)

        } else {
            OptionalConfigValueDelegate<Any?, String>(config, path)
        }
    }

}
