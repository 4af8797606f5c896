/*
 * A TypeHolder subclass that fixes a list of strings as its first type argument.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class ConvertStringListType : TypeHolder<List<String>, Type>()
