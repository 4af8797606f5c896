/*
 * A TypeHolder subclass for a list of strings, used for required list reads.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder

import java.lang.reflect.Type

internal class RequiredStringListType : TypeHolder<List<String>, Type>()
