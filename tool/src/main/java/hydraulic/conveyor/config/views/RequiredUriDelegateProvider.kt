/*
 * Reads a required URI when the property is declared and wraps it in RequiredUriValueDelegate. The
 * key comes from stripping leading underscores from the property name and kebab-casing it.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@Suppress("LocalVariableName", "VARIABLE_IN_SINGLETON_WITHOUT_THREAD_LOCAL", "PrivatePropertyName")
class RequiredUriDelegateProvider<T, out D>(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, URI> {

        val path = property.name.dropWhile { it == '_' }.toKebabCase()

        // A null result fails at once with ConfigException.Missing at the config's origin, so the
        // delegate never holds null.
        val value: Any = ConfigReaders.read(config, path, UriTypeHolder().type)
            ?: throw ConfigException.Missing(config.origin(), path)

        return RequiredUriValueDelegate<Any?, URI>(value)
    }

}
