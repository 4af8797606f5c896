/*
 * Reads the raw value at the property's kebab-cased key once, when the property is declared. It
 * converts that value to a sorted set of machines and wraps the result in
 * MachinesConvertedValueDelegate.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.toKebabCase
import java.lang.reflect.Type
import java.util.SortedSet
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@Suppress("LocalVariableName", "VARIABLE_IN_SINGLETON_WITHOUT_THREAD_LOCAL", "PrivatePropertyName")
class MachineSetReqAndConvertProvider<T, out D>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any?) -> SortedSet<Machine>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SortedSet<Machine>>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, SortedSet<Machine>> {

        val path = property.name.dropWhile { it == '_' }.toKebabCase()

        // A null read is reported as a missing key, located at the config's own origin.
        val value: Any = ConfigReaders.read(config, path, type)
            ?: throw ConfigException.Missing(config.origin(), path)

        return MachinesConvertedValueDelegate<Any?, SortedSet<Machine>>(try {
            convert(value)
        } catch (e: Exception) {
            // Any exception from convert becomes a BadValue located at the offending value's
            // origin. Its message is kept, or, if it is null, replaced by text such as `machines
            // failed validation (IllegalArgumentException)`.
            throw ConfigException.BadValue(
                config.getValue(path).origin(),
                path,
                "${e.message ?: "$path failed validation (${e::class.java.simpleName})"}",
                e
            )
        })
    }

}
