/*
 * Carries a non-nullable Set<String> type, unlike the nullable String holders beside it.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class LanguagesTypeHolder : TypeHolder<Set<String>, Type>()
