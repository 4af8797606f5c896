/*
 * Reads a mandatory Boolean key, typed through UpdatesImplBooleanType, when the delegate is
 * provided; absence aborts initialization of the owning property with ConfigException.Missing.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UpdatesImplRequiredBoolean<T, D>(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>):
            ReadOnlyProperty<Any?, Boolean> {
        // Leading underscores are trimmed before toKebabCase, so a backing `_name` property reads
        // the same key as `name`.
        val name = property.name.trimStart('_').toKebabCase()
        val value = ConfigReaders.read<Boolean?>(config, name, UpdatesImplBooleanType().type)
            ?: throw ConfigException.Missing(config.origin(), name)
        return UpdatesImplRequiredBooleanValue(value)
    }
}
