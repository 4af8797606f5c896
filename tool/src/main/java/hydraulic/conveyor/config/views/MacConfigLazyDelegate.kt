/*
 * Property delegate that reads an optional MacConfig from a fixed config path each time the
 * property is accessed, keeping nothing between reads.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class MacConfigLazyDelegate(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<Any?, MacConfig?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): MacConfig? {
        // A new type holder supplies the reflected type on every call, and a null result passes
        // straight through to the caller.
        return ConfigReaders.read(config, path, MacConfigLazyType().type)
    }
}
