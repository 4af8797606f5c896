/*
 * Binds a property to a mandatory HTTPServerConfig read once, when the delegate is provided, from
 * the kebab-case key derived from the property name. Because the read happens at binding time, a
 * missing entry fails while the owning object is set up, not on a later access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RequiredHttpServerConfigProvider(
    private val config: Config,
) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,HTTPServerConfig>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?,HTTPServerConfig> {
        // Leading underscores of the property name are not part of the config key.
        val configPath = toKebabCase(property.name.trimStart('_'))
        // A null read result is turned into ConfigException.Missing, which names the config origin
        // and the derived key, so no delegate is created.
        val value: HTTPServerConfig = ConfigReaders.read(config, configPath, object : TypeHolder<HTTPServerConfig,Type>() {}.type)
            ?: throw ConfigException.Missing(config.origin(),configPath)
        return RequiredHttpServerConfigDelegate(value)
    }
}
