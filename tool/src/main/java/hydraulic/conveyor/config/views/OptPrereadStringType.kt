/*
 * A TypeHolder subclass for String, used when an optional string is read once upfront.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class OptPrereadStringType : TypeHolder<String, Type>()
