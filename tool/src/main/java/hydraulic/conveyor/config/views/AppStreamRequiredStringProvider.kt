/*
 * Supplies a property delegate for a required string setting: provideDelegate reads the value from
 * the given Config as soon as the property is declared and throws ConfigException.Missing if
 * ConfigReaders.read returns null. Afterwards, every getValue call returns that captured string
 * without reading the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppStreamRequiredStringProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, kotlin.String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, kotlin.String> {
        // Leading underscores are removed before kebab-casing, so properties named `_x` and `x`
        // look up the same config key.
        val configKey = property.name.dropWhile { it == '_' }.toKebabCase()
        val value: kotlin.String? = ConfigReaders.read(config, configKey, object: TypeHolder<kotlin.String, java.lang.reflect.Type>(){}.type)
        if (value == null)
            throw ConfigException.Missing(config.origin(), configKey)
        else
            return object : ReadOnlyProperty<Any?, kotlin.String> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): kotlin.String = value
            }
    }
}
