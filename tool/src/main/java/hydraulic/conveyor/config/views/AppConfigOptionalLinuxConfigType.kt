/*
 * Supplies the LinuxConfig type that AppConfigOptionalLinuxConfig passes to ConfigReaders.read
 * when prereading.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class AppConfigOptionalLinuxConfigType : TypeHolder<LinuxConfig, Type>()
