package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the List<String> type of the list of languages.
 */
class LanguagesType : TypeHolder<List<String>, Type>()
