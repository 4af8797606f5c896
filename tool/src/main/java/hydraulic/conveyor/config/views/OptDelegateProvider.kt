/*
 * Chooses how an optional string property reads its config path, which is the property name with
 * leading underscores removed, then kebab-cased. When preread is set, the value is read once at
 * delegate creation and kept; otherwise every access reads the config again.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class OptDelegateProvider<in T, out D : Any>(val preread: Boolean, val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        val path = property.name.trimStart('_').toKebabCase()
        return if (preread) {
            // Read once now; otherwise the value is read on every access.
            val value: String? = ConfigReaders.read(config, path, OptPrereadStringType().type)
            PrereadOptDelegate(value)
        } else {
            OptLazyDelegate(config, path)
        }
    }
}
