/*
 * Concrete TypeHolder subclass whose type arguments are fixed to Config and Type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class JVMConfigConvertConfigType : TypeHolder<Config, Type>()
