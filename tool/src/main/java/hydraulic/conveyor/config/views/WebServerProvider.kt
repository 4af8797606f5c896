/*
 * Reads a SiteConfigModel.WebServer from config once, when the delegate is created, passing
 * WebServerType's type to the reader. The path is the property name with leading underscores
 * dropped, then kebab-cased. A null read throws ConfigException.Missing, carrying the whole
 * config's origin rather than a key's. WebServerValue then returns the object for every later
 * read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders.read
import hydraulic.conveyor.config.models.SiteConfigModel
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WebServerProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SiteConfigModel.WebServer>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, SiteConfigModel.WebServer> {
        val simpleName = property.name.dropWhile { it == '_' }
        val configPath = simpleName.toKebabCase()
        val converted: SiteConfigModel.WebServer = (config.read(configPath, WebServerType().type)
            ?: throw ConfigException.Missing(config.origin(), configPath))
        return WebServerValue<SiteConfigModel.WebServer>(converted)
    }
}
