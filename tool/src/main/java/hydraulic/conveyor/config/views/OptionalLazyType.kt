package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the Boolean type of an optional flag read on each access.
 */
class OptionalLazyType : TypeHolder<Boolean, Type>()
