package hydraulic.conveyor.win

import com.typesafe.config.Config

import hydraulic.config.read

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Defers the config read to each access, so a missing or bad value surfaces on first use rather
 * than at construction.
 */
internal class OptDefaultLazyProperty(private val config: Config, private val path: String) :
    ReadOnlyProperty<Any?, String?> {
    /**
     * Reads afresh on every call; nothing is cached between accesses.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // The config is only read when the property is accessed.
        return config.read<String?>(path, OptDefaultValueTypeHolder().type)
    }
}
