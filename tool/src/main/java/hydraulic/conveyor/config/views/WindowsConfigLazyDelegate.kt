/*
 * Property delegate that reads an optional WindowsConfig from a fixed config path on every access,
 * keeping no earlier result.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class WindowsConfigLazyDelegate(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<Any?, WindowsConfig?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): WindowsConfig? {
        // Each call builds a new type holder and may return null when the reader finds nothing.
        return ConfigReaders.read(config, path, WindowsConfigLazyType().type)
    }
}
