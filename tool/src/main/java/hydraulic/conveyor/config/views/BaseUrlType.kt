package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the String type of the base URL, as a string to be converted.
 */
class BaseUrlType : TypeHolder<String, Type>()
