package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Type token for reading a string with [hydraulic.config.ConfigReaders].
 */
class PrereadStringTypeHolder : TypeHolder<String, Type>()
