/*
 * Reads a List<String> from config when the delegate is provided, using IconsType for the read.
 * The path is the property name without leading underscores, kebab-cased. A null read throws
 * ConfigException.Missing. No further checks run. IconsValue then serves the list.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class IconsProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        val simpleName = property.name.dropWhile { it == '_' }
        val configPath = simpleName.toKebabCase()
        val converted: List<String> = (config.read(configPath, IconsType().type)
            ?: throw ConfigException.Missing(config.origin(), configPath))
        return IconsValue<List<String>>(converted)
    }
}
