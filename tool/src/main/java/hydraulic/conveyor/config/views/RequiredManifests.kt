/*
 * Reads the required WindowsConfig.Manifests value for a property when its delegate is provided,
 * so construction fails if the key yields nothing.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredManifests<T, D>(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig.Manifests>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>):
            ReadOnlyProperty<Any?, WindowsConfig.Manifests> {
        val name = property.name.trimStart('_').toKebabCase()
        // Key is the property name minus leading underscores, passed through toKebabCase; a null
        // read becomes ConfigException.Missing carrying config.origin().
        val value = ConfigReaders.read<WindowsConfig.Manifests?>(config, name, RequiredManifestsType().type)
            ?: throw ConfigException.Missing(config.origin(), name)
        return RequiredManifestsValue(value)
    }
}
