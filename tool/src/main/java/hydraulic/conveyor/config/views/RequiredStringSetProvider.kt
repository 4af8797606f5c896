/*
 * Supplies a delegate for a required set of strings. ConfigReaders.read is asked for a Set of
 * String under the property's kebab-cased name when the property is declared. A null result raises
 * ConfigException.Missing, while a non-null set is captured and returned on every access.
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

class RequiredStringSetProvider(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Set<kotlin.String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Set<kotlin.String>> {
        val configKey = property.name.dropWhile { it == '_' }.toKebabCase()
        val value: Set<kotlin.String>? = ConfigReaders.read(config, configKey, object: TypeHolder<Set<kotlin.String>, java.lang.reflect.Type>(){}.type)
        // A non-null empty set is not treated as missing; only a null read triggers the exception.
        if (value == null)
            throw ConfigException.Missing(config.origin(), configKey)
        else
            return object : ReadOnlyProperty<Any?, Set<kotlin.String>> {
                override fun getValue(thisRef: Any?, property: KProperty<*>): Set<kotlin.String> = value
            }
    }
}
