/*
 * A TypeHolder subclass parameterised with a set of strings, for reflective config reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class OptionsSetTypeHolder : TypeHolder<Set<String>, Type>()
