package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegate provider for an optional string config value.
 *
 * @see AppConfigOptionalString2Lazy
 */
class AppConfigOptionalString2(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    /**
     * Reads the value now when [preread] is set, otherwise on each access of the property.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String?> {
        // Config key is the property name without leading underscores, in kebab case.
        val key = property.name.trimStart('_').toKebabCase()
        // When preread is set, the value is fixed at declaration and read failures surface
        // immediately.
        return if (preread) {
            // Type is guaranteed to be same as the delegate provider uses it.
            val value = ConfigReaders.read<String?>(config, key, AppConfigOptionalString2Type().type)
            // The string read at declaration is held for the life of the property. A null from the
            // read stays null on every access, and later changes to config are never seen. This
            // provider reads through AppConfigOptionalString2Type, not
            // AppConfigOptionalStringType.
            AppConfigOptionalString2Value<Any?, String?>(value)
        } else {
            // Otherwise nothing is read now, and each access reads the same key anew.
            AppConfigOptionalString2Lazy<Any?, String?>(
                config,
                key
            )
        }
    }
}
