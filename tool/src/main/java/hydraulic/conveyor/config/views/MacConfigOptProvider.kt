/*
 * Decides, once for each delegated property, whether an optional MacConfig is read right away when
 * the property is bound or again on every access. The config key comes from the property name, so
 * renaming the property changes which key is read.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class MacConfigOptProvider(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,MacConfig?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, MacConfig?> {
        // Leading underscores of the property name are not part of the config key.
        val configPath = toKebabCase(property.name.trimStart('_'))
        // Preread reads once now and keeps the result, null included; the lazy branch stores only
        // the config and key and rereads on each access.
        return if (preread) {
            // The type comes from an anonymous TypeHolder subclass created here.
            val value: MacConfig? = ConfigReaders.read(config, configPath, object : TypeHolder<MacConfig?,Type>() {}.type)
            MacConfigPrereadDelegate(value)
        } else {
            MacConfigLazyDelegate(config, configPath)
        }
    }
}
