/*
 * Supplies a required Config-valued property: its key is read once, when the property is
 * initialised, and ConvertedValueProperty returns that same value on every later get.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredConfigDelegate(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Config>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Config> {
        // All leading underscores are stripped so that backing properties map to the same key.
        val key = property.name.dropWhile { it == '_' }.toKebabCase()
        val desiredType = RequiredConfigTypeHolder().type
        // A null read throws Missing while the delegate is being provided. A missing key therefore
        // fails when the property is initialised, not when it is first read. The origin reported
        // belongs to the whole config, not the key.
        val value = ConfigReaders.read<Any>(config, key, desiredType)
            ?: throw ConfigException.Missing(config.origin(), key)
        @Suppress("UNCHECKED_CAST")
        return ConvertedValueProperty(value) as ReadOnlyProperty<Any?, Config>
    }
}
