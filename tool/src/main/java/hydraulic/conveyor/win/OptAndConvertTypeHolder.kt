/*
 * Carries a non-nullable String type, unlike the nullable String of OptDefaultValueTypeHolder.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptAndConvertTypeHolder : TypeHolder<String, Type>()
