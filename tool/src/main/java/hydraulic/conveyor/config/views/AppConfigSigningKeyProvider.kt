package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegate provider that reads a required value from the config and converts it, reporting
 * conversion failures as bad config values.
 */
class AppConfigSigningKeyProvider<T, D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> D
) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, D>> {
    /**
     * Reads the value and converts it once, when the delegate is created, so config errors surface
     * at declaration rather than on first read.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, D> {
        // Config key is the property name without leading underscores, in kebab case.
        val key = property.name.trimStart('_').toKebabCase()
        // A null read is treated as absent, so the key is required.
        val value = ConfigReaders.read<Any>(config, key, type)
            ?: throw ConfigException.Missing(config.origin(), key)
        // Any exception from the converter is wrapped so the error points at the origin of the
        // offending value.
        val converted = try {
            convert(value)
        } catch (e: Exception) {
            // Without an exception message, falls back to naming the key and exception class.
            throw ConfigException.BadValue(
                this.config.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e::class.java.simpleName})",
                e
            )
        }
        // Holds the converted result, so later reads never convert again.
        return AppConfigSigningKeyValue<Any?, D>(converted)
    }
}
