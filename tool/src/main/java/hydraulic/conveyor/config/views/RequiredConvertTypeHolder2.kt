/*
 * A no-argument, memberless TypeHolder subclass over Config and Type.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

@Suppress("unused")
class RequiredConvertTypeHolder2() : TypeHolder<Config, Type>()
