package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

/**
 * Type token for reading a list of strings with [hydraulic.config.ConfigReaders].
 */
class StringListTypeHolder : TypeHolder<List<String>>()
