/*
 * Reads a required key when the property is declared, using the type from
 * ManifestsRequiredBooleanType. If the read yields null, it throws ConfigException.Missing against
 * the config's origin.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ManifestsRequiredBooleanDelegate<T, D>(private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, Boolean>> {
    override fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, Boolean> {
        val keyName = property.name.dropWhile { it == '_' }.toKebabCase()
        val value = ConfigReaders.read<Any>(config, keyName, ManifestsRequiredBooleanType().type) ?: throw ConfigException.Missing(config.origin(), keyName)
        // The value is fetched once here, and later reads of the property return it without
        // touching config again.
        return ManifestsRequiredBooleanValue(value)
    }
}
