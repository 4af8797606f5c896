/*
 * Resolves a required Boolean key at declaration time, reading with the type from UpdatesReqType.
 * A null read throws ConfigException.Missing at the config's origin, and the raw value goes into
 * UpdatesReqValue unconverted.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UpdatesReqDelegate<T, D>(private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, Boolean>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, Boolean> {
        // Leading underscores are stripped before the property name is kebab-cased into the key.
        val keyName = property.name.dropWhile { it == '_' }.toKebabCase()
        val value = ConfigReaders.read<Any>(config, keyName, UpdatesReqType().type) ?: throw ConfigException.Missing(config.origin(), keyName)
        return UpdatesReqValue(value)
    }
}
