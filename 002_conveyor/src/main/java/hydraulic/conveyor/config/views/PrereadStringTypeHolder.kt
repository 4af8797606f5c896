package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

/**
 * Type token for reading a string with [hydraulic.config.ConfigReaders].
 */
class PrereadStringTypeHolder : TypeHolder<String>()
