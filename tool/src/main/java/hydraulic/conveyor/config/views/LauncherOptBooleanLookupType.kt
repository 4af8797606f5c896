/*
 * Supplies the Boolean Type that LauncherOptBooleanLookup passes to read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

class LauncherOptBooleanLookupType: TypeHolder<Boolean, Type>()
