/*
 * Supplies the LinuxConfig type that AppConfigOptionalLinuxConfigLazy passes to ConfigReaders.read
 * on each access.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class AppConfigOptionalLinuxConfigLazyType : TypeHolder<LinuxConfig, Type>()
