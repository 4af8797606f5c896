/*
 * Reads a List<String> property once, when the delegate is created. The path comes from the
 * property name with leading underscores dropped and kebab-casing applied, and ExportKeysType
 * supplies the type for the read. Unlike BaseUrlProvider, no conversion step follows. A null
 * result throws ConfigException.Missing.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders.read
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ExportKeysProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        val simpleName = property.name.dropWhile { it == '_' }
        val configPath = simpleName.toKebabCase()
        val converted: List<String> = (config.read(configPath, ExportKeysType().type)
            ?: throw ConfigException.Missing(config.origin(), configPath))
        return ExportKeysValue<List<String>>(converted)
    }
}
