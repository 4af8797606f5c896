package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the Boolean type of a required flag.
 */
class ManifestsRequiredBooleanType : TypeHolder<Boolean, Type>()
