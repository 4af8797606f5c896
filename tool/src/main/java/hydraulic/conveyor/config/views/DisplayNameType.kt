package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the String type of the site's display name.
 */
class DisplayNameType : TypeHolder<String, Type>()
