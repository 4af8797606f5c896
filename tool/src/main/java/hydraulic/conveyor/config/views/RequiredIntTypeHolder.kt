package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the Int type of a required number.
 */
class RequiredIntTypeHolder : TypeHolder<Int, Type>()
