/*
 * Reads a List<String> once, at delegate time, with LanguagesType as the target type. Leading
 * underscores are stripped from the property name, the rest is kebab-cased into the path, and a
 * null read throws ConfigException.Missing. Otherwise LanguagesValue returns the list as read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LanguagesProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        val simpleName = property.name.dropWhile { it == '_' }
        val configPath = simpleName.toKebabCase()
        val converted: List<String> = (config.read(configPath, LanguagesType().type)
            ?: throw ConfigException.Missing(config.origin(), configPath))
        return LanguagesValue<List<String>>(converted)
    }
}
