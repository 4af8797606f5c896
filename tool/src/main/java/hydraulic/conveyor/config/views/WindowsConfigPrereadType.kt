/*
 * Supplies the type for the one-time WindowsConfig read done by WindowsConfigOptProvider.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class WindowsConfigPrereadType : TypeHolder<WindowsConfig?,Type>()
