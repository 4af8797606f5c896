/*
 * Builds the delegate for a nullable Boolean config property, reading the key once up front when
 * preread is set, otherwise on every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptionalBoolean<T, D>(private val preread: Boolean, private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean?>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>):
            ReadOnlyProperty<Any?, Boolean?> {
        // Leading underscores are dropped before toKebabCase, so `_flag` and `flag` name one key.
        val name = property.name.trimStart('_').toKebabCase()
        return if (preread) {
            val value = ConfigReaders.read<Boolean?>(config, name, OptionalPrereadType().type)
            OptionalPrereadValue(value)
        } else OptionalLazyValue(config, name)
    }
}
