/*
 * Concrete TypeHolder subclass whose type arguments are fixed to ConfigValue and Type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class JVMConfigConvertConfigValueType : TypeHolder<ConfigValue, Type>()
