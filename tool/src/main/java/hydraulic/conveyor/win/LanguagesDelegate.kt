/*
 * Supplies a Set<String> property delegate: provideDelegate reads the setting once and fails fast
 * if it is absent, and the returned delegate only returns the captured set.
 */
package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Reads a required `Set<String>` setting whose key is the property name (leading underscores dropped) in kebab case.
class LanguagesDelegate(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Set<String>>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Set<String>> {
        val name = property.name.trimStart('_').toKebabCase()
        // ConfigException.Missing is built from config.origin(), the origin of the whole config,
        // since an absent key has no value origin of its own.
        val value: Set<String> = ConfigReaders.read(config, name, object : TypeHolder<Set<String>, Type>() {}.type)
            ?: throw ConfigException.Missing(config.origin(), name)
        return object : ReadOnlyProperty<Any?, Set<String>> {
            // The same set instance is returned on every read.
            override fun getValue(thisRef: Any?, property: KProperty<*>) = value
        }
    }
}
