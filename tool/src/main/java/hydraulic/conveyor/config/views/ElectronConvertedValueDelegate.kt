package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds a value already converted by ElectronReqAndConvertProvider; each read casts it back
 * without re-reading config.
 */
class ElectronConvertedValueDelegate(private val converted: Any) : ReadOnlyProperty<Any?, ElectronConfig> {
    /**
     * Throws ClassCastException if the stored value isn't an ElectronConfig; nothing is re-read.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): ElectronConfig = converted as ElectronConfig
}
