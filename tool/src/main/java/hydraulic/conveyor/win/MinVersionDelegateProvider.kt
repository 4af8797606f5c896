/*
 * Reads a required string once, when the delegate is bound, and returns it through
 * MinVersionProperty; a null read stops binding with an exception.
 */
package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class MinVersionDelegateProvider(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, String> {
        // Underscores at the start are dropped before kebab-casing, so _name and name share one
        // path.
        val path = property.name.trimStart('_').toKebabCase()
        // ConfigException.Missing carries the config origin and this path, pointing to where the
        // setting was expected.
        val value = config.read<String?>(path, MinVersionTypeHolder().type) ?: throw ConfigException.Missing(config.origin(), path)
        return MinVersionProperty(value = value)
    }
}
