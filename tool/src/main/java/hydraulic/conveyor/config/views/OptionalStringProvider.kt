/*
 * Provides delegates for optional string settings: a null from ConfigReaders.read becomes a null
 * property value instead of an error. The preread flag chooses between capturing the value when
 * the delegate is created and reading it again on every getValue call. The key comes from the
 * property name, with leading underscores dropped, then kebab-cased.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalStringProvider(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, kotlin.String?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, kotlin.String?> {
        val configKey = property.name.dropWhile { it == '_' }.toKebabCase()
        // With preread the value is read once here, otherwise it is read again on every access.
        if (preread) {
            val value: kotlin.String? = ConfigReaders.read(config, configKey, object: TypeHolder<kotlin.String, java.lang.reflect.Type>() {}.type)
            return object : ReadOnlyProperty<Any?, kotlin.String?> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): kotlin.String? = value
            }
        } else {
            // Without preread, any exception that ConfigReaders.read throws for this key surfaces
            // at each property access instead of at construction, and the lookup is repeated every
            // time.
            return object : ReadOnlyProperty<Any?, kotlin.String?> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): kotlin.String? = ConfigReaders.read(config, configKey, object : TypeHolder<kotlin.String, java.lang.reflect.Type>() {}.type)
            }
        }
    }
}
