/*
 * TypeHolder subclass fixing MacConfig as its type argument, shaped like the LinuxConfig holders.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class AppConfigOptionalMacConfigType : TypeHolder<MacConfig, Type>()
