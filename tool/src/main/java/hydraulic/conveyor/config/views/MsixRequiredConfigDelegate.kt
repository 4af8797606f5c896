/*
 * Resolves a required Config-typed property from the key derived from its name, reading with the
 * type from MsixRequiredConfigType. A null read throws ConfigException.Missing at the parent
 * config's origin.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MsixRequiredConfigDelegate<T, D>(private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, Config>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, Config> {
        val keyName = property.name.dropWhile { it == '_' }.toKebabCase()
        val value = ConfigReaders.read<Any>(config, keyName, MsixRequiredConfigType().type) ?: throw ConfigException.Missing(config.origin(), keyName)
        // No conversion is applied, and the read result is stored as-is for every later access.
        return MsixRequiredConfigValue(value)
    }
}
