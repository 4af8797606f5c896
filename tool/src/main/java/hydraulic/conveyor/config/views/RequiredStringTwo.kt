/*
 * Reads a mandatory String key when the delegate is provided, using RequiredStringTwoType rather
 * than RequiredStringOneType, and fixes it in a RequiredStringTwoValue.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredStringTwo<T, D>(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>):
            ReadOnlyProperty<Any?, String> {
        val name = property.name.trimStart('_').toKebabCase()
        // The key derives from the property name with leading underscores trimmed; a null read
        // throws Missing naming that key and config.origin().
        val value = ConfigReaders.read<String?>(config, name, RequiredStringTwoType().type)
            ?: throw ConfigException.Missing(config.origin(), name)
        return RequiredStringTwoValue(value)
    }
}
