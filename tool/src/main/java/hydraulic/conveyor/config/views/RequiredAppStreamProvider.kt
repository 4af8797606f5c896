/*
 * Supplies a delegate for a required LinuxConfig.AppStream setting. provideDelegate asks
 * ConfigReaders.read for that type under the kebab-cased property name and fails at once with
 * ConfigException.Missing when the result is null. Otherwise it captures the value and returns it
 * unchanged on every access.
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

class RequiredAppStreamProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, LinuxConfig.AppStream>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, LinuxConfig.AppStream> {
        val configKey = property.name.dropWhile { it == '_' }.toKebabCase()
        // The anonymous TypeHolder subclass supplies the Type that ConfigReaders.read is asked to
        // produce for this key.
        val value: LinuxConfig.AppStream? = ConfigReaders.read(config, configKey, object: TypeHolder<LinuxConfig.AppStream, java.lang.reflect.Type>(){}.type)
        if (value == null)
            throw ConfigException.Missing(config.origin(), configKey)
        else
            return object : ReadOnlyProperty<Any?, LinuxConfig.AppStream> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): LinuxConfig.AppStream = value
            }
    }
}
