package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

/**
 * Type token for strings read on each property access rather than up front.
 */
class LazyStringTypeHolder : TypeHolder<String>()
