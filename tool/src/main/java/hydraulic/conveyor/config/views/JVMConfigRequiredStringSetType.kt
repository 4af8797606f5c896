package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the Set<String> type of a required string set.
 */
class JVMConfigRequiredStringSetType : TypeHolder<Set<String>, Type>()
