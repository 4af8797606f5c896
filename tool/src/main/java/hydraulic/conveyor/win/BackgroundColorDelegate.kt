/*
 * Supplies a String property delegate: the setting is read and checked once, in provideDelegate,
 * and every later read returns that captured value.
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

// Reads a required `String` setting whose key is the property name (leading underscores dropped) in kebab case.
class BackgroundColorDelegate(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // trimStart drops every leading underscore, so `_x` and `__x` map to the same key as `x`.
        val name = property.name.trimStart('_').toKebabCase()
        // A null result throws ConfigException.Missing, so an absent key fails when the owning
        // property is initialized.
        val value: String = ConfigReaders.read(config, name, object : TypeHolder<String, Type>() {}.type)
            ?: throw ConfigException.Missing(config.origin(), name)
        return object : ReadOnlyProperty<Any?, String> {
            override fun getValue(thisRef: Any?, property: KProperty<*>) = value
        }
    }
}
