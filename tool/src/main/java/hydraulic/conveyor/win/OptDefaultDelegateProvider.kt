/*
 * Binds an optional string either eagerly or lazily: with preread the config is read once at
 * binding, otherwise OptDefaultLazyProperty reads it again on every access.
 */
package hydraulic.conveyor.win

import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptDefaultDelegateProvider(private val preread: Boolean, private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, String?> {
        // Leading underscores are stripped before kebab-casing, so _name and name read the same
        // path.
        val path = property.name.trimStart('_').toKebabCase()
        // Neither branch rejects a null read, unlike the required-string providers.
        return if (preread) OptDefaultValueProperty(config.read<String?>(path, OptDefaultValueTypeHolder().type))
            else OptDefaultLazyProperty(config, path)
    }
}
