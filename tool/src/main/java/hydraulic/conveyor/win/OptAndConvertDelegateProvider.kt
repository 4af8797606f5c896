package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigException

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.config.read
import hydraulic.kotlin.utils.text.toKebabCase

import java.lang.reflect.Type

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Return a provider for a nullable property that is optional but if present, its value is to be converted.
 */
class OptAndConvertDelegateProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> CPUArchitecture,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CPUArchitecture?>> {
    /**
     * The read and conversion both happen here, once, when the property is delegated, not on
     * access.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, CPUArchitecture?> {
        // Leading underscores are stripped so the config path matches the public name in kebab
        // case.
        val kebab = property.name.trimStart('_').toKebabCase()

        // Note: The object read may be null.
        val read: Any? = config.read<Any?>(kebab, type)

        // A null read skips conversion entirely and yields a null property.
        val value =
            read?.let {
                try {
                    convert(it)
                } catch (e: Exception) {
                    // Any conversion failure is rethrown as BadValue naming the path; a
                    // message-less exception gets a fallback naming the exception class.
                    throw ConfigException.BadValue(kebab, e.message ?: "$kebab failed validation (${e.javaClass.simpleName})", e)
                }
            }
        return OptAndConvertValueProperty(value)
    }
}
