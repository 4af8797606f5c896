/*
 * Carries the nullable String type that IdentityNameDelegateProvider hands to config.read.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class IdentityNameTypeHolder : TypeHolder<String?, Type>()
