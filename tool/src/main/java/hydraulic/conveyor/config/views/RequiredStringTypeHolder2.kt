package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the String type of a required string.
 */
class RequiredStringTypeHolder2 : TypeHolder<String, Type>()
