/*
 * Reads a String property from config once, at delegate time. Leading underscores are stripped
 * from the property name, the rest is kebab-cased into a path, and the value is read with the
 * DisplayNameType type. A null read raises ConfigException.Missing; otherwise DisplayNameValue
 * returns the value unchanged.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DisplayNameProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        val simpleName = property.name.dropWhile { it == '_' }
        val configPath = simpleName.toKebabCase()
        val converted: String = (config.read(configPath, DisplayNameType().type)
            ?: throw ConfigException.Missing(config.origin(), configPath))
        return DisplayNameValue<String>(converted)
    }
}
