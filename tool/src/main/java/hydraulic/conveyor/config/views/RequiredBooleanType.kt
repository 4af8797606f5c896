/*
 * A TypeHolder subclass for Boolean, used when reading required boolean settings.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class RequiredBooleanType : TypeHolder<Boolean, Type>()
