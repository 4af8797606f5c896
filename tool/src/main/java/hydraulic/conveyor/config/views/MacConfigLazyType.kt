/*
 * Supplies the type that lazy MacConfig reads pass to ConfigReaders.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class MacConfigLazyType : TypeHolder<MacConfig?,Type>()
