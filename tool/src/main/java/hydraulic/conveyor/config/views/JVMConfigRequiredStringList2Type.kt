package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the List<String> type of a required string list.
 */
class JVMConfigRequiredStringList2Type : TypeHolder<List<String>, Type>()
