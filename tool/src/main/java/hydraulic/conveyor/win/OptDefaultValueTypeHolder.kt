/*
 * Carries the nullable String type that OptDefaultDelegateProvider and OptDefaultLazyProperty pass
 * to config.read.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptDefaultValueTypeHolder : TypeHolder<String?, Type>()
