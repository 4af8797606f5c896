package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the List<String> type of the list of icon inputs.
 */
class IconsType : TypeHolder<List<String>, Type>()
