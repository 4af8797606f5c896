/*
 * Resolves a mandatory string at delegation time from the property's kebab-case name and gives
 * back a delegate that only replays that value.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredString2Provider(
    private val config: Config,
) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?,String> {
        // Leading underscores of the property name are not part of the config key.
        val configPath = toKebabCase(property.name.trimStart('_'))
        // When the reader yields null, ConfigException.Missing with the origin and key is thrown
        // instead of returning a delegate.
        val value: String = ConfigReaders.read(config, configPath, RequiredString2Type().type)
            ?: throw ConfigException.Missing(config.origin(),configPath)
        return RequiredString2Delegate(value)
    }
}
