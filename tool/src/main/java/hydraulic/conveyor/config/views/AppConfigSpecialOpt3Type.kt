package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

/**
 * Carries the LinuxConfig type passed to ConfigReaders for the eager read.
 */
class AppConfigSpecialOpt3Type : TypeHolder<LinuxConfig, Type>()
