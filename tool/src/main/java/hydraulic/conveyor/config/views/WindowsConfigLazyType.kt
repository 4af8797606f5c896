/*
 * Supplies the type that lazy WindowsConfig reads pass to ConfigReaders.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class WindowsConfigLazyType : TypeHolder<WindowsConfig?,Type>()
