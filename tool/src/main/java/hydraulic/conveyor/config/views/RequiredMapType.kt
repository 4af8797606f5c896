package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the Map<String, String> type of a required map of strings.
 */
class RequiredMapType : TypeHolder<Map<String, String>, Type>()
