/*
 * Returns the already converted machine set on every read. The cast is unchecked, so the provider
 * must pass a SortedSet<Machine>.
 */
package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine
import java.util.SortedSet
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MachinesConvertedValueDelegate<out T, out V>(
    private val converted: Any
) : ReadOnlyProperty<Any?, SortedSet<Machine>> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): SortedSet<Machine> {
        @Suppress("UNCHECKED_CAST")
        return converted as SortedSet<Machine>
    }
}
