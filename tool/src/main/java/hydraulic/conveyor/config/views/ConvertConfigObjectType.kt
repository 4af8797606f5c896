/*
 * A TypeHolder subclass that fixes ConfigObject as its first type argument.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class ConvertConfigObjectType : TypeHolder<ConfigObject, Type>()
