package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Type token for reading a list of strings with [hydraulic.config.ConfigReaders].
 */
class StringListTypeHolder : TypeHolder<List<String>, Type>()
